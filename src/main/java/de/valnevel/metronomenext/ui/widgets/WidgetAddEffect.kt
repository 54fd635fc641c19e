/*
 * Draws a placeholder entry in the widget list: a full-width button that asks the caller to
 * navigate to AddWidgetDialogRoute. It sits in a WidgetContainer whose move control reorders it
 * through uiData.moveWidget using this widget's key. It is not an effect and matches no
 * MixerEffect, so effect-specific handling passes it by. It has no editable properties.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.ui.navigation.AddWidgetDialogRoute

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the polymorphic type name as "WidgetAddEffect", so stored data keeps decoding
 * if the Kotlin class is renamed.
 */
@Serializable
@SerialName("WidgetAddEffect")
class WidgetAddEffect(override val key: Long) : Widget {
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
        // The move callback is remembered per uiData and widget instance, so recompositions reuse
        // one lambda until either changes.
        WidgetContainer(
            modifier,
            true,
            onMoveClicked = remember(uiData, this) { { uiData.moveWidget(key, it) }},
            moveDof = moveDof,
            color = MaterialTheme.colorScheme.surfaceContainerLow
        ) {
            // The click lambda is rebuilt only when onNavigateClicked changes. The 64 dp minimum
            // height keeps the row tappable even with short text.
            TextButton(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp),
                shape = RectangleShape,
                onClick = remember(onNavigateClicked) {
                    { onNavigateClicked(AddWidgetDialogRoute) }
                }
            ) {
                // The icon description uses the same string as the label beside it.
                Icon(
                    modifier = Modifier.padding(horizontal = 8.dp),
                    imageVector = Icons.Default.Add,
                    contentDescription = stringResource(R.string.add_effect)
                )
                Text(text = stringResource(R.string.add_effect))
            }
        }
    }

    /**
     * Returning false keeps this entry out of any logic that only handles effect widgets.
     */
    override fun isEffect(): Boolean {
        return false
    }

    /**
     * No mixer effect ever matches this placeholder.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return false
    }

    /**
     * The copy takes the supplied key rather than this widget's key, so clones stay
     * distinguishable.
     */
    override fun clone(key: Long): WidgetAddEffect {
        return WidgetAddEffect(key)
    }
    /**
     * There is nothing to observe, so the listener is dropped.
     */
    override fun setOnPropertyChangedListener(listener: () -> Unit) {}
}
