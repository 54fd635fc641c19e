/*
 * Draws one tuplet mark in a Spacer's draw phase: the number text and an optional bracket, both
 * placed by animated start and end fractions of the width.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.notes.TupletType

/**
 * Tuplet mark over a group of notes: the number (3 or 5) centred between start and end, and, if
 * drawBottomLine, a bracket from start to end with its ends pointing down.
 * @param start Position of the group's first note, as a fraction of the width.
 * @param end Position of the group's last note, as a fraction of the width.
 * @param animationSpec Animation of start and end when they change.
 */
@Composable
fun Tuplet(
    tuplet: TupletType,
    drawBottomLine: Boolean,
    start: Float,
    end: Float,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    animationSpec: AnimationSpec<Float> = spring(),
) {
    // When start or end changes, the drawn values move to the new values with animationSpec
    // instead of jumping.
    val startAnimated by animateFloatAsState(start, animationSpec, label = "tuplet start")
    val endAnimated by animateFloatAsState(end, animationSpec, label = "tuplet end")
    val textMeasurer = rememberTextMeasurer()
    val style = LocalTextStyle.current.copy(color = color)
    // None yields an empty string, which measures to zero width, so only the bracket remains when
    // drawBottomLine is set.
    val number = when (tuplet) {
        TupletType.None -> ""
        TupletType.Triplet -> "3"
        TupletType.Quintuplet -> "5"
    }
    Spacer(modifier.drawBehind {
        val text = textMeasurer.measure(number, style)
        // Example: width 200 px, start 0.1 and end 0.6 give left 20, right 120 and middle 70.
        val left = startAnimated * size.width
        val right = endAnimated * size.width
        val middle = (left + right) / 2
        val y = size.height / 2
        // Subtracting half the measured size centres the number on middle and on the vertical
        // mid-line y.
        drawText(text, topLeft = Offset(middle - text.size.width / 2, y - text.size.height / 2))
        if (drawBottomLine) {
            val stroke = 1.dp.toPx()
            // The two horizontal halves of the bracket stop short of the number by half its width
            // plus 2 dp. In the example above, a 10 px wide number at density 2 leaves a gap of 5
            // + 4 = 9 px, so the lines end at 61 and resume at 79.
            val gap = text.size.width / 2 + 2.dp.toPx()
            drawLine(color, Offset(left, size.height), Offset(left, y), stroke)
            drawLine(color, Offset(left, y), Offset(middle - gap, y), stroke)
            drawLine(color, Offset(middle + gap, y), Offset(right, y), stroke)
            drawLine(color, Offset(right, y), Offset(right, size.height), stroke)
        }
    })
}
