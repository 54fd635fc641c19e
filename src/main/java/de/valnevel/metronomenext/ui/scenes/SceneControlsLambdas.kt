/*
 * Keeps the icon and text content of the scene controls as composable lambdas held by an object.
 * Because of that, SceneControls passes the same lambda instances on every recomposition. The
 * preview lambda keeps sample state with remember and writes to it from the three click handlers
 * of SceneControls.
 */
package de.valnevel.metronomenext.ui.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.player.PlayerControllerExtensions

/**
 * The suppression covers the whole object, so numeric literals anywhere inside it pass the check.
 */
@Suppress("MagicNumber")
internal object SceneControlsLambdas {
    /**
     * stringResource resolves the label at each composition, so it follows the current
     * configuration.
     */
    val tickVisualizationText = @Composable {
        Text(text = stringResource(R.string.tick_visualization))
    }

    val flashIcon = @Composable {
        // contentDescription is null, so screen readers announce nothing for these icons
        // themselves.
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_flash),
            contentDescription = null
        )
    }
    /**
     * Used unchanged as the IconButton content for the previous scene.
     */
    val skipPreviousIcon = @Composable {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_skip_previous),
            contentDescription = null
        )
    }

    /**
     * Used unchanged as the IconButton content for the next scene.
     */
    val skipNextIcon = @Composable {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.ic_skip_next),
            contentDescription = null
        )
    }

    // Scene controls driven by local sample state
    val sceneControlsPreview = @Composable {
        // Only the first flag is ever toggled here; the second and third stay enabled for the
        // whole sample.
        var firstEnabled by remember { mutableStateOf(false) }
        var secondEnabled by remember { mutableStateOf(true) }
        var thirdEnabled by remember { mutableStateOf(true) }
        // Sample counter starting at zero with 60 quarter-note bpm; the 60f literal is why
        // MagicNumber is suppressed on the object.
        var beatCounter by remember {
            // Each click stores a copy made with copy() rather than the same object, so the state
            // gets a new value and the tick bar recomposes.
            mutableStateOf(
                PlayerControllerExtensions.BeatCounter(0, 0, Bpm(60f, NoteDuration.Quarter), 0, 0)
            )
        }

        // Anchors the controls to the top-left corner of whatever space the sample gets.
        Box(contentAlignment = Alignment.TopStart){
            // Previous and next do the same thing here: each adds one to counterSinceStart.
            // Starting from 0, the first press gives 1 and the tick bar advances. The
            // visualization handler only flips firstEnabled, the flag that enables that same
            // button.
            SceneControls(
                isFirstButtonEnabled = firstEnabled,
                isSecondButtonEnabled = secondEnabled,
                isThirdButtonEnabled = thirdEnabled,
                beatCounter = beatCounter,
                onTapVisualizationPressed = {
                    firstEnabled = !firstEnabled
                },
                onPreviousScenePressed = {
                    val c = beatCounter.counterSinceStart
                    beatCounter = beatCounter.copy(counterSinceStart = c + 1L)
                },
                onNextScenePressed = {
                    val c = beatCounter.counterSinceStart
                    beatCounter = beatCounter.copy(counterSinceStart = c + 1L)
                }
            )
        }
    }
}
