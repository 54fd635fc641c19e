/*
 * Draws a single tinted square marker at a fractional horizontal position inside an otherwise
 * empty Spacer.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.res.painterResource

import de.valnevel.metronomenext.R

/**
 * Marker below a note line: a square glyph as high as this composable, centred at
 * relativePosition (0 = left edge, 1 = right edge). Positions outside [0, 1], such as
 * Float.MAX_VALUE for "no note", draw nothing.
 */
@Composable
fun PositionIndicator(
    relativePosition: Float,
    modifier: Modifier = Modifier,
) {
    val painter = painterResource(R.drawable.ic_note_position_indicator)
    // Read during composition, since the drawBehind block is not composable and cannot read
    // composition locals.
    val color = LocalContentColor.current
    Spacer(modifier.drawBehind {
        if (relativePosition in 0f..1f) {
            // Shifts left by half the height to centre the square. Example: width 300, height 20
            // and position 0.5 give left 140, so the glyph spans 140 to 160. At position 0, half
            // of the glyph overhangs the left edge.
            translate(left = relativePosition * size.width - size.height / 2) {
                with(painter) { draw(Size(size.height, size.height), colorFilter = ColorFilter.tint(color)) }
            }
        }
    })
}
