/*
 * Serializable dashboard widget that displays and edits the metronome's beat duration type and
 * tempo, and keeps two UI settings of its own: the speed wheel sensitivity and whether the card is
 * expanded. Draw collects the tempo flows from MetronomeData and passes them to NoteSpeed in the
 * content, or to NoteSpeedCompact in the collapsed header. Edits go back through MetronomeData and
 * PlayerData calls. Dialogs are not opened here; the widget only hands route objects to
 * onNavigateClicked. Each change to the widget's own settings calls the listener installed by
 * setOnPropertyChangedListener.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.BeatDurationTypeDialogRoute
import de.valnevel.metronomenext.ui.navigation.BpmDialogRoute
import de.valnevel.metronomenext.ui.navigation.SpeedWheelSensitivityDialogRoute
import de.valnevel.metronomenext.ui.notes.NoteSpeed
import de.valnevel.metronomenext.ui.notes.NoteSpeedCompact
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@SerialName("WidgetSpeed")
@Serializable
class WidgetSpeed(
    override val key: Long
) : Widget {
    /**
     * Speed wheel sensitivity in steps per centimetre, defaulting to 3; it is serialized through
     * MutableStateFlowSerializer and turned into the wheel's stepScale in Draw.
     */
    @Serializable(MutableStateFlowSerializer::class)
    private val stepsPerCm: MutableStateFlow<Int> = MutableStateFlow(3)

    /**
     * Whether the card shows its full content; defaults to true and is serialized with the widget,
     * so the choice is kept together with the sensitivity.
     */
    @Serializable(MutableStateFlowSerializer::class)
    val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true)

    @Transient
    private var onPropertyChanged: () -> Unit = {}

    /**
     * Builds a widget under a new key with the same sensitivity, expansion and listener; the copy
     * gets its own state flows, so later changes on one widget do not show up on the other.
     */
    override fun clone(key: Long): WidgetSpeed = WidgetSpeed(key = key).also {
        it.stepsPerCm.value = this.stepsPerCm.value
        it.isExpanded.value = this.isExpanded.value
        it.onPropertyChanged = this.onPropertyChanged
    }

    /**
     * Stores a new sensitivity and notifies the listener only when the value differs, so passing
     * the current value triggers no change callback.
     */
    fun setSensitivity(stepsPerCm: Int) {
        if (stepsPerCm != this.stepsPerCm.value) {
            this.stepsPerCm.value = stepsPerCm
            onPropertyChanged()
        }
    }

    /**
     * Replaces any earlier listener; only one listener is held at a time.
     */
    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }

    /**
     * Collects the tempo flows and the widget's own settings as lifecycle-aware state, so the card
     * recomposes when any of them changes.
     */
    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (screen: Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier
    ) {
        val speed = metronomeData.beatDurationType.collectAsStateWithLifecycle()
        val bpm = metronomeData.beatsPerMinute.collectAsStateWithLifecycle()
        val bpmStep = metronomeData.beatsPerMinuteStep.collectAsStateWithLifecycle()
        val bpmLimits = metronomeData.beatsPerMinuteLimits.collectAsStateWithLifecycle()
        // Collected so that a new sensitivity recomposes NoteSpeed with stepScale = 10 /
        // stepsPerCm, e.g. the default 3 gives about 3.33 and 5 gives 2.
        val stepsPerCm = stepsPerCm.collectAsStateWithLifecycle()
        val expanded = isExpanded.collectAsStateWithLifecycle()
        // Toggling expansion writes isExpanded first and then notifies the listener; moving
        // forwards this widget's key and the requested move to UIData. In the content, the
        // container's start, end and bottom padding are resolved for the current layout direction,
        // while the top is fixed at 24.dp.
        WidgetContainer(
            modifier = modifier,
            expanded = expanded.value,
            onExpandedChanged = {
                isExpanded.value = it
                onPropertyChanged()
            },
            moveDof = moveDof,
            onMoveClicked =  { uiData.moveWidget(key, it) },
            title = {
                // Expanded: plain title; collapsed: compact speed control in the header
                AnimatedVisibility(expanded.value) {
                    Text(stringResource(R.string.speed))
                }
                AnimatedVisibility(!expanded.value) {
                    // The compact control opens the same two dialogs as the full one, but it is
                    // given no callbacks to change the tempo directly.
                    NoteSpeedCompact(
                        speed.value,
                        bpm.value,
                        bpmStep.value,
                        Modifier.fillMaxWidth(),
                        { onNavigateClicked(BeatDurationTypeDialogRoute(metronomeData.beatDurationType.value)) },
                        { onNavigateClicked(BpmDialogRoute(it)) }
                    )
                }
            },
            dropDownMenuItems = persistentListOf(
                WidgetContainerDropDownItem(
                    text = WidgetSpeedLambdas.speedChangingSensitivityText,
                    icon = WidgetSpeedLambdas.sensitivityIcon,
                    onClicked = { onNavigateClicked(SpeedWheelSensitivityDialogRoute(key, stepsPerCm.value)) },
                    startNewSection = true,
                )
            ),
            content =  { contentPadding ->
                val layoutDir = LocalLayoutDirection.current
                NoteSpeed(
                    speed.value, bpm.value, bpmStep.value,
                    Modifier.padding(
                        start = contentPadding.calculateStartPadding(layoutDir),
                        top = 24.dp,
                        end = contentPadding.calculateEndPadding(layoutDir),
                        bottom = contentPadding.calculateBottomPadding(),
                    ),
                    {
                        // Reads the beat duration type from the flow at click time rather than
                        // from the collected state, so the dialog opens with the value current at
                        // that moment.
                        val type = metronomeData.beatDurationType.value
                        onNavigateClicked(BeatDurationTypeDialogRoute(type))
                    },
                    {
                        onNavigateClicked(BpmDialogRoute(it))
                    },
                    {
                        // Forwards the wheel's value unchanged to modifyBeatsPerMinute.
                        metronomeData.modifyBeatsPerMinute(it)
                    },
                    { bpm, time ->
                        metronomeData.setBeatsPerMinute(bpm)
                        // The tempo is set first, and the player is then synchronized to the
                        // system-nanosecond time reported with it.
                        playerData.synchronizeWithSystemNanos(time)
                    },
                    // higher sensitivity (more steps per cm) gives a smaller step scale
                    stepScale = 10f / stepsPerCm.value,
                    bpmMin = bpmLimits.value.min,
                    bpmMax = bpmLimits.value.max,
                )
            },
        )
    }

    /**
     * Not tied to a mixer effect, so matchEffect below never reports a match for this widget.
     */
    override fun isEffect() = false

    override fun matchEffect(effect: MixerEffect) = false
}

/**
 * The preview shows only a themed text label; it neither constructs nor draws the widget.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetSpeedPreview() {
    MetronomeTheme {
        Text("Speed")
    }
}
