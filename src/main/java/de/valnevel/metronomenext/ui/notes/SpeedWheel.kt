/*
 * Draws a rotating ring with a speed label, minus and plus step buttons and a tap-in button, and
 * turns circular drags on the ring into whole step counts. Each drag move converts the swept angle
 * into arc length in millimetres and adds it to a running total. Every completed step is reported
 * through onChangeSteps, and the same angle turns the rotation Animatable that drawBehind uses to
 * rotate the ring's marks. Taps go to a SpeedWheelTapInHandler, which shares the evaluator, the
 * step counter and the badge alpha with this composable. A custom MeasurePolicy keeps the layout
 * square and reads its children by index, so the content order must not change.
 */
package de.valnevel.metronomenext.ui.notes

import android.content.res.Configuration
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.misc.TapInEvaluator
import de.valnevel.metronomenext.misc.bpmToMillis
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Composable for speed wheel.
 *
 * @param speedText Text which should be displayed, e.g. 120 bpm.
 * @param minimumBpm Minimum possible Bpm value.
 * @param maximumBpm Maximum possible Bpm value.
 * @param modifier Modifier.
 * @param onSpeedClicked Action, which will be performed when the speed is clicked.
 * @param onTapIn Callback which will be called when the user tapin the speed via tap in
 *   event. First parameter will be the derived bpm value and the second parameter the predicted
 *   time of the next tap (System.nanoTime). If not set, the speed cannot be set by tapping in,
 *   but only by using the finger on the wheel.
 * @param onChangeSteps Callback which will be called whenever steps are changed. The parameter
 *   is the change of steps, e.g. -1 if a backward step was done or +1 if a forward step was done.
 * @param millimeterPerStep Millimeters on the screen, which a drag on the wheel must cover for
 *   one step.
 * @param strokeWidth Stroke width of the wheel.
 * @param strokeElementSweepAngleDeg Sweep angle of one 'stroke' element. The wheel is filled with
 *   those elements, which will rotate with the wheel.
 * @param outlineColor Color to be used for the speed wheel if it differs from the theme.
 * @param fontSize The size of the speed text. By default, it is set to fontSize of [style].
 * @param style The style which should be applied for the speed text.
 * @param fontSizeTapIn The size of the tap in text. By default, it is set to fontSize of
 *   [styleTapIn].
 * @param styleTapIn The style which should be applied for the tap in text.
 */
@Composable
fun SpeedWheel(
    speedText: String,
    minimumBpm: Float,
    maximumBpm: Float,
    modifier: Modifier = Modifier,

    onSpeedClicked: () -> Unit = {},
    onTapIn: (bpm: Float, tapInNanos: Long) -> Unit = {_, _ -> },

    onChangeSteps: (Int) -> Unit = {},

    millimeterPerStep: Float = 5f,
    strokeWidth: Dp = 8.dp,
    strokeElementSweepAngleDeg: Float = 10f,

    outlineColor: Color = Color.Unspecified,

    fontSize: TextUnit = TextUnit.Unspecified,
    style: TextStyle = MaterialTheme.typography.headlineMedium,
    fontSizeTapIn: TextUnit = TextUnit.Unspecified,
    styleTapIn: TextStyle = MaterialTheme.typography.labelLarge
) {
    val density = LocalResources.current.displayMetrics.densityDpi
    // densityDpi counts pixels per inch, so dividing by it gives inches and multiplying by 25.4
    // gives millimetres; at 420 dpi, 420 px becomes 25.4 mm.
    val pxToMm = remember(density) { { px: Float -> px / density.toFloat() * 25.4f} }
    // The pointerInput(Unit) block is never restarted, so it reads the newest step size through
    // this state instead of capturing the first value.
    val currentMillimeterPerStep by rememberUpdatedState(newValue = millimeterPerStep)
    // Likewise the drag and tap-in handlers call the latest callbacks.
    val currentOnChangeSteps by rememberUpdatedState(newValue = onChangeSteps)
    val currentOnTapIn by rememberUpdatedState(newValue = onTapIn)
    // Millimetres dragged along the wheel that have not yet become a whole step. The drag handler
    // keeps the remainder between moves, and it is reset when the drag ends or is cancelled.
    var accumulatedMillimeter = remember { 0f }
    // Total ring rotation in degrees, unbounded in both directions; the shown code changes it only
    // through snapTo, so the ring follows the finger without any animation lag.
    val rotation = remember { Animatable(0f)}
    val color = if (outlineColor != Color.Unspecified) outlineColor else LocalContentColor.current
    // Both bounds are keys, so changing either one creates a fresh evaluator; the maximum bpm
    // feeds the minimum interval and the minimum bpm feeds the maximum interval.
    val evaluator = remember(minimumBpm, maximumBpm) {
        TapInEvaluator(
            numberOfEvaluations = 100,
            intervalMin = bpmToMillis(maximumBpm),
            intervalMax = bpmToMillis(minimumBpm))
    }
    // steps and indicatorAlpha are handed to the tap-in handler, which writes them, and the badge
    // below reads them.
    val steps = remember { mutableIntStateOf(0) }
    val indicatorAlpha = remember { Animatable(0f) }
    // derivedStateOf reduces the fading alpha to a boolean, so the badge slot recomposes only when
    // the badge appears or disappears, while graphicsLayer applies the alpha itself without
    // recomposition.
    val stepIndicatorVisible by remember {
        derivedStateOf { indicatorAlpha.value > 0.01f }
    }

    val scope = rememberCoroutineScope()

    // An explicit size wins, then the style's size, then a fallback of 12.sp; the tap-in text
    // below falls back to 10.sp.
    val fontSizeValue = if (fontSize.isUnspecified) {
        if (style.fontSize.isUnspecified) 12.sp else style.fontSize
    } else fontSize
    val fontSizeTapInValue = if (fontSizeTapIn.isUnspecified) {
        if (styleTapIn.fontSize.isUnspecified) 10.sp else styleTapIn.fontSize
    } else fontSizeTapIn

    // The four children are emitted in the index order that the measure policy reads, so moving
    // one would give it another child's band.
    Layout(
        content = {
            TextButton(
                onClick = {
                    onChangeSteps(-1)
                }
            ) {
                // Each press reports exactly one step, -1 here and +1 on the plus button, through
                // the same callback the drag uses for its counts.
                Text("-")
            }
            TextButton(
                onClick = {
                    onChangeSteps(1)
                }
            ) {
                Text("+")
            }
            TextButton(onClick = {
                onSpeedClicked()
            }) {
                // requiredWidth(IntrinsicSize.Max) lays the label out at its full one-line width,
                // even when the button offers less room.
                Text(
                    speedText,
                    modifier = Modifier.requiredWidth(IntrinsicSize.Max),
                    fontSize = fontSizeValue,
                    maxLines = 1,
                    style = style
                )
            }
            TextButton(
                onClick = {},
                // Taps are timed on the press; the handler reports the bpm and the predicted next tap.
                modifier = Modifier.pointerInput(Unit, SpeedWheelTapInHandler(evaluator, scope, { bpm, nanos -> currentOnTapIn(bpm, nanos) }, steps, indicatorAlpha))
            ) {
                // The label sits at the bottom of the lower band, 12.dp above the circle's lower
                // edge, so it stays clear of the ring.
                Box(
                    modifier = Modifier.fillMaxSize().padding(bottom = 12.dp),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    // The badge shows the current step count, but only while its alpha is above
                    // 0.01.
                    BadgedBox(badge = {
                        if (stepIndicatorVisible)
                            Badge(modifier= Modifier.graphicsLayer { alpha = indicatorAlpha.value }) {
                                Text(steps.intValue.toString())
                            }
                    }) {
                        Text(
                            stringResource(id = R.string.tap_in),
                            fontSize = fontSizeTapInValue,
                            maxLines = 1,
                            style = styleTapIn,
                        )
                    }
                }
            }
        },
        modifier = modifier.pointerInput(Unit) {
            // onDrag is not a suspending function, so this scope lets it launch the suspending
            // snapTo as child coroutines of the pointer-input coroutine.
            coroutineScope {
                // Each move measures the angle swept around the layout's centre between the
                // previous and the current pointer position; with screen y pointing down, a
                // positive delta is clockwise. Example of the wrap: moving from 3.1 rad to -3.1
                // rad gives a raw delta of -6.2, which becomes about 0.08 after adding 2π.
                detectDragGestures(
                    onDrag = { change, _ ->
                        change.consume()

                        val center = Offset(size.width * 0.5f, size.height * 0.5f)
                        val previous = change.previousPosition
                        val pos = change.position
                        var deltaAngle = (atan2(pos.y - center.y, pos.x - center.x)
                                - atan2(previous.y - center.y, previous.x - center.x))
                        // keep the angle change within -pi..pi
                        if (deltaAngle > PI.toFloat())
                            deltaAngle -= 2f * PI.toFloat()
                        else if (deltaAngle < -PI.toFloat())
                            deltaAngle += 2f * PI.toFloat()
                        val r = (pos - center).getDistance()

                        launch {
                            // The delta is in radians and rotate() expects degrees, so it is
                            // converted here.
                            rotation.snapTo(rotation.value + deltaAngle * 180f / PI.toFloat())
                        }

                        accumulatedMillimeter += pxToMm(deltaAngle * r)
                        val deltaSteps = (accumulatedMillimeter / currentMillimeterPerStep).toInt()
                        if (deltaSteps != 0) {
                            // The arc length deltaAngle * r in pixels is turned into millimetres,
                            // so a drag close to the centre covers fewer steps per degree. toInt
                            // truncates toward zero: 11.2 mm at 5 mm per step gives 2 steps and
                            // leaves 1.2 mm, and -7 mm gives -1 step and leaves -2 mm.
                            accumulatedMillimeter -= deltaSteps * currentMillimeterPerStep
                            // A fast move can complete several steps at once; they are reported
                            // together as one count.
                            currentOnChangeSteps(deltaSteps)
                        }
                    },
                    onDragEnd = {
                        accumulatedMillimeter = 0f
                    },
                    onDragCancel = {
                        accumulatedMillimeter = 0f
                    }
                )
            }
        }.drawBehind {
            // Everything drawn below is rotated, but the faint full circle looks the same at any
            // angle, so only the marks visibly turn.
            rotate(degrees = rotation.value, pivot = center) {
                val strokeWidthPx = strokeWidth.toPx()
                // The stroke is centred on the radius, so half the stroke width is taken off on
                // each side to keep the ring inside the bounds.
                val radius = (size.minDimension - strokeWidthPx) * 0.5f
                // Element i starts at -180 * ((1 + i / n)^2 - 1) / (2^2 - 1) degrees, such that the
                // elements get denser towards 0 degrees. n is chosen such that the smallest distance
                // between two elements is 1.2 times the element sweep angle.
                val powMin = 1.0.pow(2.0)
                val powRange = 2.0.pow(2.0) - powMin
                // With the default 10°: sqrt(1.2 * 10 / 180 * 3 + 1) ≈ 1.095, and 1 / 0.095 ≈
                // 10.5, which toInt makes 10. The first gap is then (1.21 - 1) / 3 * 180 = 12.6°,
                // above the required 12°. A 30° sweep gives 3 marks. A 90° sweep would give 1 and
                // is raised to 2.
                val numElements = max(
                    2,
                    (1.0 / (sqrt(1.2f * strokeElementSweepAngleDeg / 180f * powRange + powMin) - 1.0)).toInt()
                )

                // A full track at 10% alpha is drawn under the marks.
                drawCircle(
                    color = color.copy(alpha = 0.1f),
                    radius = radius,
                    center = center,
                    style = Stroke(strokeWidthPx)
                )

                for (i in 0 until numElements) {
                    // With n = 10, mark 0 starts at 0° and mark 9 at about -156.6°. Negative
                    // angles run counterclockwise from three o'clock, so this set fills the upper
                    // half, and each negative sweep extends its mark further counterclockwise.
                    val startAngle = -(((1.0 + 1.0 / numElements * i).pow(2.0) - powMin) / powRange * 180.0).toFloat()
                    drawArc(
                        color = color,
                        startAngle = startAngle,
                        sweepAngle = -strokeElementSweepAngleDeg,
                        useCenter = false,
                        topLeft = center - Offset(radius, radius),
                        size = Size(radius * 2, radius * 2),
                        style = Stroke(width = strokeWidthPx)
                    )
                    // The same mark is repeated 180° away, so the lower half mirrors the upper
                    // half through the centre.
                    drawArc(
                        color = color,
                        startAngle = startAngle + 180f,
                        sweepAngle = -strokeElementSweepAngleDeg,
                        useCenter = false,
                        topLeft = center - Offset(radius, radius),
                        size = Size(radius * 2, radius * 2),
                        style = Stroke(width = strokeWidthPx)
                    )
                }
            }
        },
        // children: 0 = minus button, 1 = plus button, 2 = speed text, 3 = tap in button
        measurePolicy = object : MeasurePolicy {
            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // The label is measured first, with no minimum height, because its height decides
                // how tall the button bands can be.
                val speedPlaceable = measurables[2].measure(
                    Constraints(constraints.minWidth, constraints.maxWidth, 0, constraints.maxHeight)
                )
                // Taking the smaller of max height and max width keeps the layout square; when the
                // height is unbounded, the width wins.
                val width = min(constraints.maxHeight, constraints.maxWidth)
                    .coerceIn(constraints.minWidth, constraints.maxWidth)
                val height = width.coerceIn(constraints.minHeight, constraints.maxHeight)
                val radius = min(width, height) / 2
                // Example: width 600 and label height 80 give radius 300 and bands of 260, the
                // space above and below the label inside the circle.
                val buttonHeight = (radius - speedPlaceable.height / 2).coerceAtLeast(0)
                val tapInPlaceable = measurables[3].measure(
                    Constraints(width, width, buttonHeight, buttonHeight)
                )
                // Each step button gets half the width, so together they fill the top band and
                // meet at the centre line.
                val stepButtonConstraints = Constraints(width / 2, width / 2, buttonHeight, buttonHeight)
                val minusPlaceable = measurables[0].measure(stepButtonConstraints)
                val plusPlaceable = measurables[1].measure(stepButtonConstraints)

                return layout(width, height) {
                    val centerX = width / 2
                    val centerY = height / 2
                    speedPlaceable.place(
                        centerX - speedPlaceable.width / 2,
                        centerY - speedPlaceable.height / 2
                    )
                    // The minus button ends at the centre line and the plus button starts there,
                    // both at the top of the circle; in the example they span y 0 to 260, where
                    // the label begins.
                    minusPlaceable.place(centerX - minusPlaceable.width, centerY - radius)
                    plusPlaceable.place(centerX, centerY - radius)
                    // The band ends at the circle's bottom edge; in the example its top is at 600
                    // - 260 = 340, where the label ends.
                    tapInPlaceable.place(
                        centerX - tapInPlaceable.width / 2,
                        centerY + radius - tapInPlaceable.height
                    )
                }
            }

            override fun IntrinsicMeasureScope.minIntrinsicWidth(
                measurables: List<IntrinsicMeasurable>,
                height: Int
            ): Int {
                // The wider of the top row (both step buttons) and the label or tap-in button,
                // capped at the height so the result stays square.
                return min(
                    max(
                        measurables[0].minIntrinsicWidth(height) + measurables[1].minIntrinsicWidth(height),
                        max(measurables[2].minIntrinsicWidth(height), measurables[3].minIntrinsicWidth(height))
                    ),
                    height
                )
            }

            override fun IntrinsicMeasureScope.maxIntrinsicWidth(
                measurables: List<IntrinsicMeasurable>,
                height: Int
            ): Int {
                return min(
                    max(
                        measurables[0].maxIntrinsicWidth(height) + measurables[1].maxIntrinsicWidth(height),
                        max(measurables[2].maxIntrinsicWidth(height), measurables[3].maxIntrinsicWidth(height))
                    ),
                    height
                )
            }

            override fun IntrinsicMeasureScope.minIntrinsicHeight(
                measurables: List<IntrinsicMeasurable>,
                width: Int
            ): Int {
                val stepButtonHeight = max(
                    measurables[0].minIntrinsicHeight(width),
                    measurables[1].minIntrinsicHeight(width)
                )
                val tapInHeight = measurables[3].minIntrinsicHeight(width)
                val speedHeight = measurables[2].minIntrinsicHeight(width)
                // Two bands as tall as the taller of the step and tap-in buttons, plus the label,
                // capped at the width to stay square.
                return min(width, max(stepButtonHeight, tapInHeight) * 2 + speedHeight)
            }

            override fun IntrinsicMeasureScope.maxIntrinsicHeight(
                measurables: List<IntrinsicMeasurable>,
                width: Int
            ): Int {
                val stepButtonHeight = max(
                    measurables[0].maxIntrinsicHeight(width),
                    measurables[1].maxIntrinsicHeight(width)
                )
                val speedHeight = measurables[2].maxIntrinsicHeight(width)
                // This mirrors minIntrinsicHeight using maximum intrinsic heights.
                return min(width, max(stepButtonHeight, measurables[3].maxIntrinsicHeight(width)) * 2 + speedHeight)
            }
        }
    )
}

/**
 * These variants cover light and dark mode and the German locale. requiredWidth(IntrinsicSize.Max)
 * makes them go through maxIntrinsicWidth.
 */
@Preview(name = "nexus one dark")
@Preview(name = "nexus one dark", locale = "de")
@Preview(name = "nexus one light", uiMode = Configuration.UI_MODE_NIGHT_NO)
@Preview(name = "nexus one light", uiMode = Configuration.UI_MODE_NIGHT_NO, locale = "de")
@Preview(name = "nexus one", device = "id:Nexus One")
@Composable
private fun SpeedWheelPreview() {
    MetronomeTheme {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            SpeedWheel(
                "120", 20f, 100f,
                modifier = Modifier
                    .fillMaxSize()
                    .requiredWidth(IntrinsicSize.Max)
            )
        }
    }
}

@Preview(name = "Galaxy Nexus dark", device = "id:Galaxy Nexus")
@Preview(name = "Galaxy Nexus dark", device = "id:Galaxy Nexus", locale = "de")
@Composable
private fun SpeedWheelPreview2() {
    MetronomeTheme {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // millimeterPerStep = 3 makes drag steps come after every 3 mm instead of 5.
            SpeedWheel(
                "120", 20f, 100f, millimeterPerStep = 3f,
                modifier = Modifier
                    .fillMaxSize()
            )
        }
    }
}

@Preview(name = "Galaxy Nexus light", device = "id:Galaxy Nexus", uiMode = Configuration.UI_MODE_NIGHT_NO)
@Preview(name = "Galaxy Nexus light", device = "id:Galaxy Nexus",  uiMode = Configuration.UI_MODE_NIGHT_NO, locale = "de")
@Composable
private fun SpeedWheelPreview3() {
    MetronomeTheme {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // With 30° elements the mark count formula gives 3 marks per half.
            SpeedWheel(
                "120", 20f, 100f, strokeElementSweepAngleDeg = 30f,
                modifier = Modifier
                    .fillMaxSize()
                    .requiredWidth(IntrinsicSize.Max),
                strokeWidth = 5.dp,
                style = MaterialTheme.typography.headlineSmall,
                styleTapIn = MaterialTheme.typography.titleMedium
            )
        }
    }
}


@Preview(name = "Pixel 7 Pro", device = "id:Pixel 7 Pro")
@Composable
private fun SpeedWheelPreview4() {
    MetronomeTheme {
        val screenWidth = LocalConfiguration.current.screenWidthDp.dp
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // A fixed 70% of the screen width with aspect ratio 1 gives the measure policy
            // bounded, square constraints.
            SpeedWheel(
                "120", 20f, 100f, strokeElementSweepAngleDeg = 30f,
                modifier = Modifier
                    .requiredWidth(screenWidth * 0.7f)
                    .aspectRatio(1f),
                strokeWidth = 5.dp,
                style = MaterialTheme.typography.headlineSmall,
                styleTapIn = MaterialTheme.typography.titleMedium
            )
        }
    }
}
