/*
 * Draws a horizontal metronome tick indicator whose look depends on the style: a half-bar that
 * alternates sides, a flash that fades out, or a block that bounces out and back. TickBar computes
 * the current note's progress from System.nanoTime(), the note's start time and its length. It
 * then passes that progress to one of the private DrawScope helpers. An infinite animation exists
 * only to force a redraw every frame. The preview shares one tick counter and start time across
 * all three bars.
 */
package de.valnevel.metronomenext.ui.visualticks

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.misc.bpmToNanos
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * An even count fills the left half and an odd count fills the right half, so consecutive ticks
 * flip sides.
 */
private fun DrawScope.drawAlternate(count: Long, color: Color) {
    val left = if ((count % 2).toInt() == 0)
        0f
    else
        center.x
    val right = if ((count % 2).toInt() == 0)
        center.x
    else
        size.width
    drawRect(color, Offset(left, 0.0f), Size(right - left, size.height))
}

private fun DrawScope.drawBlink(color: Color, phase: Float, noteDurationNanos: Long) {
    // Clamping to at most 150 ms makes the flash fade within that window even on long notes. The
    // lower bound of 1 avoids dividing by zero.
    val effectiveDuration = noteDurationNanos.coerceIn(1L, 150_000_000L)
    // phase times the note length gives the elapsed nanos, which are then scaled to the fade
    // window. For example, a 500 ms note at phase 0.15 is 75 ms in, so alpha is 1 - 75/150 = 0.5.
    val alpha = (1.0f - phase * noteDurationNanos / effectiveDuration).coerceIn(0f, 1f)
    drawRect(color, alpha = alpha)
}

private fun DrawScope.drawBounce(count: Long, color: Color, phase: Float, noteDurationNanos: Long) {
    val nanos200Bpm = bpmToNanos(200f)
    // The width is 30 dp at notes no longer than nanos200Bpm. It grows in proportion for longer
    // notes and is capped at 40% of the bar width.
    val halfWidth =
        (min(30.dp.toPx() * max(noteDurationNanos, nanos200Bpm) / nanos200Bpm, size.width * 0.5f * 0.8f))
    val left = (center.x - halfWidth)
    // sin(π·phase) runs from 0 up to halfWidth at mid-note and back to 0, so the moving block
    // returns to the centre by the note's end.
    val shift = halfWidth * sin(PI.toFloat() * phase)
    // Both blocks are center.x - halfWidth wide. The faint one sits against the centre on one
    // side. The solid one starts at the centre plus shift on the other side, so at peak shift it
    // just reaches the edge.
    if ((count % 2).toInt() == 0) {
        drawRect(color, Offset(center.x - left, 0f), Size(left, size.height), alpha = 0.45f)
        drawRect(color, Offset(center.x + shift, 0f), Size(left, size.height), alpha = 1.0f)
    } else {
        drawRect(color, Offset(center.x - shift - left, 0f), Size(left, size.height), alpha = 1.0f)
        drawRect(color, Offset(center.x, 0f), Size(left, size.height), alpha = 0.45f)
    }
}

@Composable
fun TickBar(
    count: Long,
    noteStartSystemNanos: Long,
    noteDurationNanos: Long,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TickBarStyle = TickBarStyle.Alternate,
) {
    // Without an explicit colour, the bar falls back to the ambient content colour.
    val colorToUse = if (color.isSpecified) color else LocalContentColor.current

    val infiniteTransition = rememberInfiniteTransition(label = "tick bar")
    val x by infiniteTransition.animateFloat(
        initialValue = 0.0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1000, easing = LinearEasing),
        ),
        label = "tick bar animated value",
    )

    Spacer(
        modifier = modifier.drawBehind {
            // reading the animated value makes the drawing be redone on every frame
            val currentPhase = ((System.nanoTime() - noteStartSystemNanos).toFloat() / noteDurationNanos + x * 0.0f).coerceIn(0f, 1f)
            // currentPhase is 0 before the note starts, because negative elapsed time is clamped.
            // It reaches 1 once the note is over.
            when (style) {
                TickBarStyle.Off -> {}
                // While the phase is 0, the previous count is drawn. A tick whose start lies in
                // the future therefore keeps showing the old side until it begins.
                TickBarStyle.Alternate,
                TickBarStyle.FollowMainTheme -> drawAlternate(
                    count = if (currentPhase == 0.0f) count - 1 else count,
                    color = colorToUse
                )
                // Phase 0 is mapped to 1, which gives alpha 0, so nothing flashes before the note
                // starts.
                TickBarStyle.Blink -> drawBlink(
                    colorToUse,
                    if (currentPhase == 0f) 1f else currentPhase,
                    noteDurationNanos
                )
                TickBarStyle.Bounce -> drawBounce(
                    count =  if (currentPhase == 0.0f) count - 1 else count,
                    colorToUse,
                    currentPhase,
                    noteDurationNanos
                )
            }
        }
    )
}

@Preview
@Composable
fun TickBarTest() {
    val currentTick = remember { mutableLongStateOf(0) }
    val startTime = remember { mutableLongStateOf(0L) }

    MetronomeTheme {
        Column(
            modifier = Modifier.clickable {
                // Setting the start 500 ms ahead lets the "not started yet" path be seen for half
                // a second after each click.
                currentTick.longValue++
                startTime.longValue = System.nanoTime() + 500_000_000L
            }
        ) {
            TickBar(
                count = currentTick.longValue,
                noteStartSystemNanos = startTime.longValue,
                noteDurationNanos = 500_000_000L,
                modifier = Modifier
                    .height(10.dp)
                    .fillMaxWidth(),
                style = TickBarStyle.Alternate
            )
            Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
            TickBar(
                count = currentTick.longValue,
                noteStartSystemNanos = startTime.longValue,
                noteDurationNanos = 500_000_000L,
                modifier = Modifier
                    .height(10.dp)
                    .fillMaxWidth(),
                style = TickBarStyle.Blink
            )
            Spacer(modifier = Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline))
            TickBar(
                count = currentTick.longValue,
                noteStartSystemNanos = startTime.longValue,
                noteDurationNanos = 500_000_000L,
                modifier = Modifier
                    .height(10.dp)
                    .fillMaxWidth(),
                style = TickBarStyle.Bounce
            )
        }
    }
}
