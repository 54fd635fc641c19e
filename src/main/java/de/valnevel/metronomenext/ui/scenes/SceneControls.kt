/*
 * Lays out the bar under the scenes as one row. A tick visualization text button comes first, then
 * a tick bar filling the remaining width, then the previous and next scene icon buttons. Every
 * enabled flag and click handler comes from the caller, so the row keeps no state of its own. The
 * tick bar is drawn from the beat counter's count, start time and tempo. The icon and text content
 * comes from SceneControlsLambdas, whose sample is also what the preview shows.
 */
package de.valnevel.metronomenext.ui.scenes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.misc.bpmToNanos
import de.valnevel.metronomenext.player.PlayerControllerExtensions
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.visualticks.TickBar
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

/**
 * Bar below the scenes: the tick visualization button, the ticks in the scenes' style, and the
 * buttons to the previous and next scene.
 */
@Composable
fun SceneControls(
    isFirstButtonEnabled: Boolean,
    isSecondButtonEnabled: Boolean,
    isThirdButtonEnabled: Boolean,
    beatCounter: PlayerControllerExtensions.BeatCounter,
    onTapVisualizationPressed: () -> Unit,
    onPreviousScenePressed: () -> Unit,
    onNextScenePressed: () -> Unit,
    modifier: Modifier = Modifier,
    tickBarStyle: TickBarStyle = TickBarStyle.Alternate,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // isFirstButtonEnabled belongs to this visualization button. The second flag controls the
        // previous-scene button and the third the next-scene button.
        TextButton(onClick = onTapVisualizationPressed, enabled = isFirstButtonEnabled) {
            SceneControlsLambdas.flashIcon()
            SceneControlsLambdas.tickVisualizationText()
        }
        // weight(1f) gives the tick area all the width the three buttons leave. The fixed 40 dp
        // height keeps the row the same height whether or not the bar is drawn.
        Box(Modifier.weight(1f).height(40.dp)) {
            // as on the visual ticks widget: no bar before the first beat
            if (beatCounter.counterSinceStart >= 0 && tickBarStyle != TickBarStyle.Off)
                // The beat length is passed as the counter's beats per minute converted by
                // bpmToNanos, next to startTimeNanos. The bar uses the theme's primary colour.
                TickBar(
                    beatCounter.counterSinceStart,
                    beatCounter.startTimeNanos,
                    beatCounter.bpm.beatsPerMinute.bpmToNanos(),
                    Modifier.fillMaxSize(),
                    MaterialTheme.colorScheme.primary,
                    tickBarStyle
                )
        }
        // Both scene buttons take prebuilt lambdas from SceneControlsLambdas as their content
        // instead of inline blocks.
        IconButton(onClick = onPreviousScenePressed, enabled = isSecondButtonEnabled,
            content = SceneControlsLambdas.skipPreviousIcon)
        IconButton(onClick = onNextScenePressed, enabled = isThirdButtonEnabled,
            content = SceneControlsLambdas.skipNextIcon)
    }
}

@Preview(showBackground = true)
@Composable
private fun SceneControlsPreview() {
    // The sample is wrapped in MetronomeTheme, so the preview's tick bar and buttons use the app's
    // colours.
    MetronomeTheme {
        SceneControlsLambdas.sceneControlsPreview()
    }
}
