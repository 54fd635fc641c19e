/*
 * Shows the metronome's current rhythm as a read-only note line inside a collapsible container,
 * and opens the rhythm dialog when tapped. WidgetRhythm serializes only its key and expanded flag
 * under a fixed polymorphic name. Draw collects the rhythm, player state and expanded flag as
 * lifecycle-aware state. Expand toggles are written to the flow first and then reported through
 * the change listener, so the owner can persist them.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.RhythmDialogRoute
import de.valnevel.metronomenext.ui.notes.MultiNoteLine
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("WidgetRhythm")
class WidgetRhythm(
    override val key: Long,
    @Serializable(MutableStateFlowSerializer::class) val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true),
) : Widget {

    /**
     * Marked transient, so a deserialized widget starts with a no-op listener and stays silent
     * until setOnPropertyChangedListener is called.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}

    /**
     * The copy gets its own MutableStateFlow seeded with the current value, so toggling one widget
     * later does not change the other; only the listener is shared.
     */
    override fun clone(key: Long): WidgetRhythm {
        return WidgetRhythm(key).also {
            it.isExpanded.value = isExpanded.value
            it.onPropertyChanged = onPropertyChanged
        }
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
        modifier: Modifier
    ) {
        // Each collected value recomposes the widget on change and stops collecting while the
        // lifecycle is below the started state.
        val rhythm by metronomeData.rhythm.collectAsStateWithLifecycle()
        val isPlaying by playerData.isPlaying.collectAsStateWithLifecycle()
        val currentlyPlayingNote by playerData.currentlyPlayingNote.collectAsStateWithLifecycle()
        val isExpanded by this.isExpanded.collectAsStateWithLifecycle()
        // The click reads metronomeData.rhythm.value at tap time, so the dialog receives the
        // latest rhythm rather than the value captured at composition.
        WidgetContainer(
            modifier = modifier.clickable { onNavigateClicked(RhythmDialogRoute(metronomeData.rhythm.value)) },
            expanded = isExpanded,
            onExpandedChanged = {
                this.isExpanded.value = it
                onPropertyChanged()
            },
            moveDof = moveDof,
            onMoveClicked = { uiData.moveWidget(key, it) },
            title = { Text(stringResource(R.string.rhythm)) }
        ) { contentPadding ->
            MultiNoteLine(
                noteLists = rhythm,
                modifier = Modifier.padding(
                    top = contentPadding.calculateTopPadding(),
                    bottom = contentPadding.calculateBottomPadding(),
                ),
                enableDrag = false,
                // only highlight a note while the player is running
                highlightNoteWithKey = if (isPlaying) currentlyPlayingNote.noteKey else Long.MAX_VALUE
            )
        }
    }

    /**
     * Always false, since this widget displays the rhythm and is not a mixer effect.
     */
    override fun isEffect(): Boolean {
        return false
    }

    /**
     * Always false, so no mixer effect is ever attributed to this widget.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return false
    }

}

/**
 * Renders only an empty themed surface with no widget inside.
 */
@Preview
@Composable
private fun WidgetRhythmPreview() {
    MetronomeTheme {
    }
}
