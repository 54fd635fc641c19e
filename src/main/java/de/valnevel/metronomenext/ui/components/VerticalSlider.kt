/*
 * Draws a vertical value slider in Compose and turns vertical drags and taps into new values. A
 * Canvas-drawn track, a pill-shaped handle and an optional text bubble are placed by one custom
 * Layout. VerticalSlider converts the value to a 0..1 fraction, and both the track drawing and the
 * handle position read that fraction. During placement the layout gives DragState the pixel y of
 * the handle centre at the bottom and top ends. The gesture handlers use state.getRelativeValue to
 * turn a pointer y back into a fraction and report it through onValueChange, so placement has to
 * run before pointer input can map positions.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.roundToInt

private val trackWidth = 16.dp
private val handleWidth = 44.dp
private val handleHeight = 4.dp
private val stateLayerSize = 40.dp
private val gap = 6.dp

private val innerRadius = 2.dp
private val tickRadius = 2.dp
private val tickEndOffset = 4.dp


/**
 * Maps a value to a fraction of the range and clamps it, so out-of-range values pin the handle to
 * an end; for example, 15 in 10..20 gives 0.5 and 25 gives 1.
 */
private fun valueToRelative(value: Float, valueMin: Float, valueMax: Float): Float {
    return ((value - valueMin)/(valueMax - valueMin)).coerceIn(0f, 1f)
}

/**
 * Inverse of valueToRelative, without clamping; for example, 0.25 in 10..20 gives 0.25 * 10 + 10 =
 * 12.5.
 */
private fun relativeToValue(valueRelative: Float, valueMin: Float, valueMax: Float): Float {
    return valueRelative * (valueMax - valueMin) + valueMin
}

@Composable
private fun Track(valueRelative: Float, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary, colorInactive: Color = MaterialTheme.colorScheme.secondaryContainer, tickColor: Color = MaterialTheme.colorScheme.onSecondaryContainer) {
    val path = remember { Path() }

    Canvas(modifier.fillMaxSize()) {
        val radiusOuter = size.width / 2f
        val radiusInner = innerRadius.toPx()
        val gap = gap.toPx()

        // The handle centre travels from handleHeight/2 above the bottom to handleHeight/2 below
        // the top, so its travel is height minus one handle height.
        val maxLength = size.height - handleHeight.toPx()

        val startWithGap = gap + handleHeight.toPx() / 2f
        // Example at 250 px tall, with 4 px handle and 6 px gap taken as pixels at fraction 0.5:
        // maxLength 246 and startWithGap 8, so the active length is 123 + 2 - 8 = 117, ending 6 px
        // below the handle's lower edge.
        var activeLength = valueRelative * maxLength + handleHeight.toPx() / 2f - startWithGap
        var inactiveLength = (1f - valueRelative) * maxLength + handleHeight.toPx() / 2f - startWithGap

        // A segment is skipped when it is too short to hold both corner radii, which happens when
        // the handle is near that end.
        if (activeLength >= radiusOuter + radiusInner) {
            // Active region
            path.addRoundRect(
                RoundRect(
                    Rect(Offset(0f, size.height - activeLength), Size(size.width, activeLength)),
                    CornerRadius(radiusInner),
                    CornerRadius(radiusInner),
                    CornerRadius(radiusOuter),
                    CornerRadius(radiusOuter)
                )
            )
            drawPath(path, color)
            // Rewinding keeps the active rectangle out of the inactive path that is built next in
            // the same reused Path.
            path.rewind()
        }
        if (inactiveLength >= radiusOuter + radiusInner) {
            // Inactive region
            path.addRoundRect(
                RoundRect(
                    Rect(Offset(0f, 0f), Size(size.width, inactiveLength)),
                    CornerRadius(radiusOuter),
                    CornerRadius(radiusOuter),
                    CornerRadius(radiusInner),
                    CornerRadius(radiusInner)
                )
            )
            drawPath(path, colorInactive)
            path.rewind()

            // Tick
            val tickRadiusPx = tickRadius.toPx()
            // The tick sits at the top end, tickEndOffset plus its radius below the edge, and is
            // only drawn while the inactive segment is visible.
            drawCircle(tickColor, tickRadiusPx, Offset(size.width * 0.5f, (tickRadius + tickEndOffset).toPx()))
        }
    }
}

@Composable
private fun Handle(interactionSource: MutableInteractionSource, isDragging: Boolean, modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.primary) {
    // The shadow drops from 6 dp to 1 dp while dragging, animated by animateDpAsState.
    val elevation = if (isDragging) 1.dp else 6.dp
    val elevationAnimated = animateDpAsState(elevation, label = "elevation animation")
    // The radius is half the handle height, so the 4 dp bar gets fully rounded ends.
    val shape = remember { RoundedCornerShape(handleHeight/2f) }

    // The ripple is unbounded with a 20 dp radius, so the press and hover layer extends well
    // beyond the thin handle; clip = false keeps the shadow from being cut to the shape.
    Spacer(
        modifier
        .size(handleWidth, handleHeight)
        .indication(
            interactionSource = interactionSource,
            indication = ripple(
                bounded = false,
                radius = stateLayerSize / 2f
            )
        )
        .hoverable(interactionSource = interactionSource)
        .shadow(elevationAnimated.value, shape, clip = false)
        .background(
            color,
            shape = shape
        )
    )
}

@Composable
internal fun ValueIndicator(value: String, modifier: Modifier = Modifier) {
    // A pill-shaped inverse-surface bubble showing the given text.
    Surface(modifier = modifier, shape = RoundedCornerShape(36.dp), color = MaterialTheme.colorScheme.inverseSurface) {
        Text(text = value, modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = MaterialTheme.typography.labelLarge)
    }
}

@Composable
fun VerticalSlider(value: Float, valueMin: Float, valueMax: Float, onValueChange: (Float) -> Unit, modifier: Modifier = Modifier, valueIndicatorString: String? = null, interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }) {
    val valueRelative = valueToRelative(value, valueMin, valueMax)
    // Created once per composition with the first interactionSource; remember has no key, so a
    // later interactionSource does not replace it.
    val state = remember {DragState(interactionSource) }
    val scope = rememberCoroutineScope()
    // Fades the value bubble in while dragging and out afterwards.
    val valueIndicatorAlpha by animateFloatAsState(if (state.isDragging) 1f else 0f)

    Layout(content = {
        Track(valueRelative, Modifier.layoutId(SliderComponents.Track))
        Handle(interactionSource, state.isDragging, Modifier.layoutId(SliderComponents.Handle))

        if (valueIndicatorString != null) {
            ValueIndicator(
                valueIndicatorString, Modifier.layoutId(SliderComponents.ValueIndicator)
                    .graphicsLayer {
                        // Alpha is applied in the graphics layer, so fading does not change the
                        // bubble's measured size.
                        alpha = valueIndicatorAlpha
                    }
                    .zIndex(100f)
            )
        }
    }, modifier = modifier.pointerInput(valueMin, valueMax) {
        // The value jumps to the touch point as soon as a drag starts, before any movement.
        detectDragGestures(onDragStart = {
            scope.launch {
                // The drag actions run in the composition's coroutine scope because gesture
                // callbacks are not suspending.
                StartDragAction(state)()
            }
            onValueChange(relativeToValue(state.getRelativeValue(it.y), valueMin, valueMax))
        }, onDragEnd = {
            scope.launch {
                EndDragAction(state)()
            }
        }, onDragCancel = {
            scope.launch {
                CancelDragAction(state)()
            }
        }, onDrag = { change, _ ->
            change.consume()
            onValueChange(relativeToValue(state.getRelativeValue(change.position.y), valueMin, valueMax))
        })
        }.pointerInput(valueMin, valueMax) {
            // A separate pointer input handles single taps, setting the value at the tap position
            // without any drag state change.
            detectTapGestures { offset ->
                onValueChange(relativeToValue(state.getRelativeValue(offset.y), valueMin, valueMax))
            }
        },

        measurePolicy = object : MeasurePolicy {
            // Reports the handle height as the minimum, so an IntrinsicSize.Min row can size the
            // slider from its siblings.
            override fun IntrinsicMeasureScope.minIntrinsicHeight(
                measurables: List<IntrinsicMeasurable>,
                width: Int
            ): Int {
                return handleHeight.roundToPx()
            }

            override fun MeasureScope.measure(
                measurables: List<Measurable>,
                constraints: Constraints
            ): MeasureResult {
                // The handle ignores the parent constraints and is measured at most handleWidth by
                // handleHeight.
                val handle =  measurables.first { it.layoutId == SliderComponents.Handle }.measure(
                    Constraints(0, handleWidth.roundToPx(), 0, handleHeight.roundToPx())
                )

                // The track keeps its 16 dp width unless the parent forces a narrower or wider
                // width.
                val width = trackWidth.roundToPx().coerceIn(constraints.minWidth, constraints.maxWidth)
                // With unbounded height the slider collapses to one handle height; otherwise it
                // fills the maximum height, with at least 1 px.
                val height = if (constraints.maxHeight == Constraints.Infinity) handleHeight.roundToPx() else max(1, constraints.maxHeight)
                val track = measurables.first { it.layoutId == SliderComponents.Track }.measure(
                    Constraints(0, width, 0, height))

                // The bubble is measured without limits so its text never wraps.
                val valueIndicator = measurables.firstOrNull{ it.layoutId == SliderComponents.ValueIndicator }?.measure(
                    Constraints()
                )

                // The layout is as wide as the handle, so the narrower track is centred under it.
                return layout(handle.width, height) {
                    val centerX = handle.width * 0.5f
                    val origin = IntOffset(
                        x = (centerX - track.width * 0.5f).roundToInt(),
                        y = 0
                    )
                    track.placeRelative(origin)
                    // Fraction 1 puts the handle at the top (y 0) and fraction 0 at height minus
                    // handle height; for example, height 500 px, handle 10 px and fraction 0.5
                    // give y 245.
                    val y = ((1f - valueRelative) * (height - handle.height)).roundToInt()
                    handle.placeRelative(
                        x = (centerX - handle.width * 0.5f).roundToInt(),
                        y = y
                    )
                    // The bubble is placed only when it is at least faintly visible, 4 dp right of
                    // the handle and vertically centred on it.
                    if (valueIndicatorAlpha > 1e-2f && valueIndicator != null)
                        valueIndicator.placeRelative(
                            x = (centerX + handle.width * 0.5f).roundToInt() + 4.dp.roundToPx(),
                            y = (y - (valueIndicator.height - handle.height) * 0.5f).roundToInt()
                        )

                    // Passes the handle-centre y at the bottom end first and at the top end
                    // second, and refreshes it on every placement so resizing updates the gesture
                    // mapping.
                    state.setYRange(height - handle.height * 0.5f, handle.height * 0.5f)
                }
            }
        })
}


@Preview
@Composable
fun TrackPreview() {
    MetronomeTheme {
        Track(0.5f, Modifier.size(50.dp, 250.dp))
    }
}

@Preview(showBackground = true)
@Composable
private fun HandlePreview() {
    val source = remember { MutableInteractionSource() }
    MetronomeTheme {
        Box(Modifier.fillMaxSize()) {
            Handle(source, false, Modifier.padding(5.dp))
        }
    }
}

@Preview
@Composable
private fun ValueIndicatorPreview() {
    MetronomeTheme {
        ValueIndicator("100")
    }
}

@Preview(showBackground = true)
@Composable
fun VerticalSliderPreview() {
    val value = remember { mutableFloatStateOf(15f) }
    MetronomeTheme {
        // The error-coloured background makes the slider's own bounds visible.
        Box(Modifier.padding(4.dp).background(MaterialTheme.colorScheme.error)) {
            VerticalSlider(
                value = value.floatValue,
                valueMin = 10f,
                valueMax = 20f,
                onValueChange = { value.floatValue = it },
                valueIndicatorString = value.floatValue.roundToInt().toString(),
            )
        }
    }
}

@Preview(showBackground = true)
@Composable
fun VerticalSliderPreview2() {
    val value = remember { mutableFloatStateOf(15f) }
    MetronomeTheme {
        Box(Modifier.background(MaterialTheme.colorScheme.background)) {
            // The divider's 50 dp height sets the row height through intrinsics, and fillMaxHeight
            // stretches the slider to match it.
            Row(modifier = Modifier.height(IntrinsicSize.Min)) {
                VerticalSlider(
                    value = value.floatValue,
                    valueMin = 10f,
                    valueMax = 20f,
                    modifier = Modifier.fillMaxHeight(),
                    onValueChange = { value.floatValue = it })
                VerticalDivider(
                    Modifier
                        .size(10.dp, 50.dp)
                        .background(Color.Blue), thickness = 5.dp)
            }
        }
    }
}
