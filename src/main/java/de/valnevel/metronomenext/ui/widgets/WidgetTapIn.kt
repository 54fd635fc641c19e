/*
 * Internal serializable widget that turns taps on the card into a tempo for the TapInEffect whose
 * key equals effectKey. Each press passes the current system nanoseconds to a TapInEvaluator,
 * whose interval and predicted next tap set the BPM and synchronize the player. A coroutine
 * timeout after each tap resets the evaluator and the tap state if no further tap arrives. When
 * the effect's auto start is on and the player is stopped, taps are counted against
 * playAfterNTaps: one tap before the target, immediate note playback listening is switched on, and
 * on the target tap the player starts. The label is chosen from the tap state, the counts and the
 * effect settings.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.misc.TapInEvaluator
import de.valnevel.metronomenext.misc.bpmToMillis
import de.valnevel.metronomenext.misc.nanosToBpm
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.ui.navigation.TapInEffectDialogRoute
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Serializable
@SerialName("WidgetTapIn")
internal class WidgetTapIn(override val key: Long, val effectKey: Long): Widget {

    // If tap in is inactive, we are not tapping
    // If tap in is active we can start on pause or on play.
    // If we use tap in with auto start, we count taps until we reach the number of taps to play,
    // then playing starts.
    private enum class TapState { StartedOnPause, StartedOnPlay, NotTapping }

    /**
     * Not serialized; it stays a no-op until setOnPropertyChangedListener installs a listener.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}

    /**
     * Only the effect key and the listener are carried over, since this widget keeps no expansion
     * or other serialized setting.
     */
    override fun clone(key: Long): Widget = WidgetTapIn(key, effectKey).also {
        it.onPropertyChanged = onPropertyChanged
    }

    /**
     * Matches only a TapInEffect whose key equals effectKey.
     */
    override fun matchEffect(effect: MixerEffect) : Boolean {
        return effect is TapInEffect && effect.key == effectKey
    }

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }
    override fun isEffect() = true

    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier
    ) {
        val mixerEffects by metronomeData.mixerEffects.collectAsStateWithLifecycle()
        // Null when no effect has the key or the effect is of another type; the handlers below
        // then skip the auto start and settings actions.
        val tapInEffect by remember { derivedStateOf {
            mixerEffects.effects.find { it.key == effectKey } as? TapInEffect
        } }

        val isPlaying by playerData.isPlaying.collectAsStateWithLifecycle()
        // The tap state and both counters live in remembered Compose state, not in the serialized
        // widget, so they start over when the widget leaves composition.
        val tapState = remember { mutableStateOf(TapState.NotTapping) }
        // state to save how many taps are needed, before we can start
        val numTapsToPlay = remember { mutableIntStateOf(tapInEffect?.playAfterNTaps ?: 0) }
        // state to save how many taps have been done in total
        val numTapsTotal = remember { mutableIntStateOf(0) }
        val coroutineScope = rememberCoroutineScope()
        var resetJob: Job? = remember { null }
        val limits by metronomeData.beatsPerMinuteLimits.collectAsStateWithLifecycle()
        // The evaluator is rebuilt whenever the BPM limits change, and the new instance starts
        // without the taps collected so far. The limits are converted with bpmToMillis before
        // being handed over.
        val evaluator = remember(limits){ TapInEvaluator(
            100, bpmToMillis(limits.max), bpmToMillis(limits.min)
        )}

        // When the lifecycle pauses or the widget leaves composition, listening for immediate
        // playback for tap in is switched off.
        LifecycleResumeEffect(playerData) {
            onPauseOrDispose { playerData.setListeningToImmediateNotePlayback(false, PlayerData.IMMEDIATE_PLAYBACK_FOR_TAP_IN) }
        }

        // The press handler emits a Press into this source and, once tryAwaitRelease returns, the
        // matching Release; the ripple indication on the modifier draws from it.
        val source = remember { MutableInteractionSource() }

        // pointerInput(Unit) installs the gesture handler once; the handler reads the state
        // holders and the effect at press time.
        val tapModifier = modifier.pointerInput(Unit) {
            detectTapGestures(
                onPress = {
                    evaluator.tap(System.nanoTime())
                    if (evaluator.numValues == 1) {
                        if (playerData.isPlaying.value) {
                            numTapsToPlay.intValue = 0
                            tapState.value = TapState.StartedOnPlay
                        } else {
                            numTapsToPlay.intValue = tapInEffect?.playAfterNTaps ?: 0
                            tapState.value = TapState.StartedOnPause
                        }
                    }

                    // reset timer
                    val tapTimeoutMillis = if (evaluator.dtNanos == Long.MAX_VALUE)
                        evaluator.maximumAllowedDtInMillis * 1500000L / 1000000L
                    else
                        evaluator.dtNanos / 650000L
                    resetJob?.cancel()
                    resetJob = coroutineScope.launch {
                        // With a known interval the timeout is dtNanos / 650000 ms, about 1.54
                        // intervals, so 500 ms between taps gives about 769 ms. Before an interval
                        // exists, it is 1.5 times maximumAllowedDtInMillis. Each press cancels the
                        // earlier job, so only the last tap's timeout fires.
                        delay(tapTimeoutMillis.toDuration(DurationUnit.MILLISECONDS))
                        // After the timeout the evaluator is cleared, the label returns to the
                        // idle text and immediate playback listening is switched off.
                        evaluator.reset()
                        tapState.value = TapState.NotTapping
                        playerData.setListeningToImmediateNotePlayback(false, PlayerData.IMMEDIATE_PLAYBACK_FOR_TAP_IN)
                    }

                    // set bpm
                    if (evaluator.dtNanos != Long.MAX_VALUE || evaluator.predictedNextTapNanos != Long.MAX_VALUE) {
                        // The BPM comes from the evaluator's interval through nanosToBpm, and the
                        // player is aligned to the predicted time of the next tap.
                        val bpm = nanosToBpm(evaluator.dtNanos)
                        metronomeData.setBeatsPerMinute(bpm)
                        playerData.synchronizeWithSystemNanos(evaluator.predictedNextTapNanos)
                    }

                    numTapsTotal.intValue = evaluator.numValues

                    tapInEffect?.also {
                        // start playing or listen to immediate note playback if auto start is enabled
                        // and the player is not playing.
                        if (it.autoStart && !playerData.isPlaying.value) {
                            // Example with playAfterNTaps 4 while paused: the third tap switches
                            // on immediate note playback listening and the fourth starts the
                            // player. Later taps change nothing here, because the player is then
                            // running.
                            if (numTapsTotal.intValue == numTapsToPlay.intValue) {
                                playerData.setIsPlaying(true)
                            } else if (numTapsTotal.intValue == numTapsToPlay.intValue - 1) {
                                playerData.setListeningToImmediateNotePlayback(true, PlayerData.IMMEDIATE_PLAYBACK_FOR_TAP_IN)
                            }
                        }
                    }

                    val press = PressInteraction.Press(it)
                    source.tryEmit(press)
                    tryAwaitRelease()
                    source.tryEmit(PressInteraction.Release(press))
                }
            )
        }.indication(source, ripple())

        // Remembered once; its click reads the effect at click time and opens the settings dialog
        // only when the effect exists.
        val dropDownItems = remember { persistentListOf(
            WidgetContainerDropDownItem(
                icon = {
                    Icon(
                        imageVector = Icons.Default.Settings,
                        contentDescription = null
                    )
                },
                text = {
                    Text(text = stringResource(R.string.settings))
                },
                onClicked = {
                    tapInEffect?.let { onNavigateClicked(TapInEffectDialogRoute(it, key)) }
                },
                startNewSection = false
            )
        )}

        // Delete removes the effect by effectKey; move forwards this widget's key and the new
        // index to UIData.
        WidgetContainer(
            modifier = tapModifier,
            onDeleteClicked = remember(this, metronomeData) {
                { metronomeData.deleteEffect(effectKey) }},
            moveDof = moveDof,
            onMoveClicked = remember(uiData, this) { { newIndex -> uiData.moveWidget(key, newIndex) } },
            color = MaterialTheme.colorScheme.tertiary,
            dropDownMenuItems = dropDownItems
        ) { contentPadding ->
            Box(modifier = Modifier
                .heightIn(min = 64.dp)
                .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                val text = when (tapState.value) {
                    // When idle with auto start on and the player stopped, the label shows the
                    // configured number of taps needed; otherwise it shows the plain tap-in text.
                    TapState.NotTapping -> {
                        if (tapInEffect?.autoStart == true && !isPlaying) {
                            pluralStringResource(
                                R.plurals.play_after_n_taps,
                                tapInEffect?.playAfterNTaps ?: 0,
                                tapInEffect?.playAfterNTaps ?: 0
                            )
                        }
                        else {
                            stringResource(R.string.tap_in)
                        }
                    }

                    TapState.StartedOnPause -> {
                        // Paused with auto start: before the target, the label shows the remaining
                        // taps, e.g. 4 needed and 1 done gives 3. From the target on, it counts
                        // the extra taps, e.g. 6 done gives 2.
                        if (tapInEffect?.autoStart == true && numTapsTotal.intValue < numTapsToPlay.intValue) {
                            pluralStringResource(
                                R.plurals.play_after_n_taps,
                                numTapsToPlay.intValue - numTapsTotal.intValue,
                                numTapsToPlay.intValue - numTapsTotal.intValue
                            )
                        } else if(tapInEffect?.autoStart == true) {
                            pluralStringResource(
                                R.plurals.tap_on_for_accuracy,
                                numTapsTotal.intValue - numTapsToPlay.intValue,
                                numTapsTotal.intValue - numTapsToPlay.intValue
                            )
                        } else {
                            // Without auto start, the label shows the total number of taps in the
                            // series.
                            pluralStringResource(
                                R.plurals.tap_in_with_count,
                                numTapsTotal.intValue,
                                numTapsTotal.intValue
                            )
                        }
                    }

                    // Started while playing, so there is no target to count against and only the
                    // total number of taps is shown.
                    TapState.StartedOnPlay -> {
                        pluralStringResource(
                            R.plurals.tap_in_with_count,
                            numTapsTotal.intValue,
                            numTapsTotal.intValue
                        )
                    }
                }
                Text(
                    text = text,
                    modifier = Modifier.padding(horizontal = 12.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
    }
}

/**
 * The preview shows only a themed text label, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetTapInPreview() {
    MetronomeTheme {
        Text("Tap in")
    }
}
