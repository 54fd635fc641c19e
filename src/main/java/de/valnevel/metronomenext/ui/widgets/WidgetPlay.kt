/*
 * Provides a widget that starts and stops playback. Draw reads the player's playing flag as
 * lifecycle-aware state, shows a pause icon while playing and a play icon otherwise, and flips the
 * flag on tap. It is wrapped in WidgetContainer, whose move requests go to uiData.moveWidget with
 * this widget's key. The widget holds no data beyond its key and reports itself as not an effect.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fixes the name written for this type when serialized, independent of the Kotlin class name.
 */
@SerialName("WidgetPlay")
@Serializable
class WidgetPlay(override val key: Long) : Widget {

    /**
     * A copy needs only the new key, since the widget holds no other state.
     */
    override fun clone(key: Long) = WidgetPlay(key)

    override fun isEffect() = false
    /**
     * Matches no mixer effect, in line with isEffect returning false.
     */
    override fun matchEffect(effect: MixerEffect): Boolean = false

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
        // Collection pauses while the lifecycle is below STARTED, and each new value recomposes
        // the icon below.
        val isPlaying = playerData.isPlaying.collectAsStateWithLifecycle()
        WidgetContainer(
            modifier = modifier,
            false,
            moveDof = moveDof,
            onMoveClicked = { uiData.moveWidget(key, it) },
            color = MaterialTheme.colorScheme.primary,
        ) {
            IconButton(
                onClick = { playerData.setIsPlaying(!isPlaying.value) },
                modifier = Modifier.fillMaxWidth()
            ) {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    if (isPlaying.value)
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.ic_pause),
                            contentDescription = "pause"
                        )
                    else
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.play_arrow_24px),
                            contentDescription = "play"
                        )
                }
            }
        }
    }

    /**
     * Left empty because there are no editable properties to report changes for.
     */
    override fun setOnPropertyChangedListener(listener: () -> Unit) {}
}
