/*
 * Serializable widget that shows elapsed playback time, bars and beats for the StopwatchEffect
 * whose key equals effectKey. Draw finds that effect in MetronomeData.mixerEffects and reads the
 * running values from PlayerData's playback time and beat counter. It derives the number of
 * decimals and the rounded seconds from the effect's time period. The effect's countTime,
 * countNoteLines and countBeats flags choose which counters appear, and every counter also
 * requires isActivated to be true, so nothing is counted while the effect is missing. Switching,
 * deleting and tapping the card go through MetronomeData or onNavigateClicked, and expansion
 * changes notify the property listener.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.StopwatchEffectDialogRoute
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/** Widget showing the values of a stopwatch effect.
 * Clicking the widget opens the dialog of the stopwatch effect. */
@Serializable
@SerialName("WidgetStopwatch")
class WidgetStopwatch(
    override val key: Long,
    val effectKey: Long,
    @Serializable(with = MutableStateFlowSerializer::class) val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true),
) : Widget {
    /**
     * Reports true because the widget is bound to a mixer effect through effectKey.
     */
    override fun isEffect() = true

    /**
     * Not serialized; it stays a no-op until setOnPropertyChangedListener installs a listener.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}

    /**
     * Unlike clone, this can keep the current key or point at another effect; both methods build
     * fresh state flows, copy the expansion value and share the same listener.
     */
    fun copy(key: Long = this.key, effectKey: Long = this.effectKey): WidgetStopwatch {
        val newWidget = WidgetStopwatch(key, effectKey)
        newWidget.isExpanded.value = isExpanded.value
        newWidget.onPropertyChanged = onPropertyChanged
        return newWidget
    }

    override fun clone(key: Long): WidgetStopwatch {
        val newWidget = WidgetStopwatch(key, effectKey)
        newWidget.isExpanded.value = isExpanded.value
        newWidget.onPropertyChanged = onPropertyChanged
        return newWidget
    }

    /**
     * Matches only a StopwatchEffect whose key equals effectKey.
     */
    override fun matchEffect(effect: MixerEffect) : Boolean {
        return effect is StopwatchEffect && effect.key == effectKey
    }

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }

    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier,
    ) {
        // This local shadows the isExpanded property, which is why the expansion callback below
        // writes through this.isExpanded.
        val isExpanded = isExpanded.collectAsStateWithLifecycle()
        val playbackTimeState = playerData.playbackTimeNanos.collectAsStateWithLifecycle()
        val playbackBeatData = playerData.beatCounter.collectAsStateWithLifecycle()
        val mixerEffects = metronomeData.mixerEffects.collectAsStateWithLifecycle()
        // Null when no effect has the key or the effect is not a StopwatchEffect; every use below
        // goes through this derived state.
        val effect = remember { derivedStateOf {
            mixerEffects.value.effects.firstOrNull { it.key == effectKey } as? StopwatchEffect
        }}

        // Decimals shown for the period in milliseconds, or for 1000 when the effect is missing:
        // 2000 gives 0, 1500 gives 1, and 250 gives 2.
        val decimals = remember { derivedStateOf {
            val timePeriod = effect.value?.timePeriodMillis ?: 1000
            if (timePeriod % 1000 == 0)
                0
            else if (timePeriod % 100 == 0)
                1
            else
                2
        }}

        // playback time rounded down to full time periods, in seconds
        val timeInSeconds = remember { derivedStateOf {
            // The period is converted to nanoseconds before the integer division. For example, a
            // 500 ms period and 1.7e9 ns of playback give 1_700_000_000 / 500_000_000 = 3 periods,
            // and 3 times 0.5 s is 1.5 s.
            val timePeriod = (effect.value?.timePeriodMillis ?: 1000) * 1_000_000L
            (playbackTimeState.value / timePeriod) * (timePeriod.toDouble() / 1_000_000_000)
        }}

        // First locale of the current configuration; the formatting below uses it, so the decimal
        // separator follows the device locale.
        val language = ConfigurationCompat.getLocales(LocalConfiguration.current).get(0)
        // Tapping the card opens the stopwatch dialog with the current effect and this widget's
        // key, and does nothing while the effect is missing.
        val clickModifier = modifier.clickable {
            effect.value?.let {
                onNavigateClicked(StopwatchEffectDialogRoute(initialEffect = it, widgetKey = key))
            }
        }
        WidgetContainer(
            modifier = clickModifier,
            expanded = isExpanded.value,
            onExpandedChanged = {
                this.isExpanded.value = it
                onPropertyChanged()
            },
            activated = effect.value?.isActivated ?: false,
            onActivateChanged = { activated ->
                effect.value?.let { metronomeData.modifyEffect(it.copy(isActivated = activated)) }
            },
            switchIcon = WidgetStopwatchLambdas.stopwatchIcon,
            onDeleteClicked = {
                metronomeData.deleteEffect(effectKey)
            },
            moveDof = moveDof,
            onMoveClicked = {
                uiData.moveWidget(key, it)
            },
            title = {
                AnimatedVisibility(isExpanded.value) {
                    Text(stringResource(id = R.string.stopwatch))
                }
                AnimatedVisibility(!isExpanded.value) {
                    Row {
                        Text(stringResource(id = R.string.stopwatch))
                        // The collapsed header shows seconds when time counting is on and
                        // otherwise the beat number, and only while the effect is activated. The
                        // format string is built from decimals, e.g. 1 gives "%.1f".
                        if (effect.value?.isActivated == true && effect.value?.countTime != false) {
                            Text(
                                text = stringResource(id = R.string.seconds,
                                    String.format(language, "%." + decimals.value + "f", timeInSeconds.value)),
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }
                        else if (effect.value?.isActivated == true && effect.value?.countBeats != false) {
                            // Adding 1 makes the beat display 1-based, so a counter of 0 shows
                            // beat 1.
                            Text(
                                text = "${playbackBeatData.value.counterSinceStart + 1}",
                                modifier = Modifier.padding(start = 8.dp)
                            )
                        }
                    }
                }
            },
            dropDownMenuItems = persistentListOf()
        ) { insets ->
            AnimatedVisibility(effect.value?.isActivated == true) {
                // SpaceAround spreads however many of the three counters are enabled evenly across
                // the full width.
                Row(modifier = Modifier.padding(insets).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                    if (effect.value?.countTime != false) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                String.format(
                                    language,
                                    "%." + decimals.value + "f",
                                    timeInSeconds.value
                                ), style = MaterialTheme.typography.headlineSmall
                            )
                            Text(
                                stringResource(id = R.string.seconds_word),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // A negative noteLineCycle is shown as 0.
                    if (effect.value?.countNoteLines != false) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "${playbackBeatData.value.noteLineCycle.coerceAtLeast(0)}",
                                style = MaterialTheme.typography.headlineSmall
                            )
                            Text(
                                stringResource(id = R.string.bars),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // Uses the same 1-based beat number as the collapsed header.
                    if (effect.value?.countBeats != false) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(
                                "${playbackBeatData.value.counterSinceStart + 1}",
                                style = MaterialTheme.typography.headlineSmall
                            )
                            Text(
                                stringResource(id = R.string.beats),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * The preview shows only a themed text label, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetStopwatchPreview() {
    MetronomeTheme {
        Text("Stopwatch")
    }
}
