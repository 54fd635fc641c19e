/*
 * Turns drags on a round wheel into whole tempo-independent step counts plus a visual spin. Each
 * move is projected onto the tangent of the circle around the element's centre and converted to
 * millimetres with pxToMm. It then accumulates in the shared FloatRef until it passes the current
 * millimetres-per-step value, when whole steps go to onChangeSteps. The same tangential pixels
 * spin the rotation Animatable, which eases back to zero when the drag ends or is cancelled.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.pow
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal class SpeedWheelDragHandler(
    private val rotation: Animatable<Float, AnimationVector1D>,
    private val dragDistanceSinceLastUpdate: Ref.FloatRef,
    private val pxToMm: (Float) -> Float,
    private val onChangeSteps: (Int) -> Unit,
    private val updatedMillimeterPerStep: State<Float>,
) : PointerInputEventHandler {
    /**
     * The drag callbacks cannot suspend, so every animation call is launched in the coroutineScope
     * opened here, which lasts as long as gesture detection runs.
     */
    override suspend fun PointerInputScope.invoke() {
        coroutineScope {
            this@invoke.detectDragGestures(
                onDragStart = { offset ->
                    launch {
                        // Stopping first keeps a still-running ease-back from fighting the snaps
                        // made during the new drag, and clearing the accumulator drops leftover
                        // distance from the previous drag.
                        rotation.stop()
                        dragDistanceSinceLastUpdate.element = 0f
                    }
                },
                onDragEnd = {
                    launch {
                        rotation.animateTo(0f, animationSpec = tween(150, easing = FastOutSlowInEasing))
                    }
                },
                onDragCancel = {
                    launch {
                        // A cancelled drag eases back the same way.
                        rotation.animateTo(0f, animationSpec = tween(150, easing = FastOutSlowInEasing))
                    }
                },
                onDrag = { change, dragAmount ->
                    change.consume()

                    val x = change.position.x - (this@invoke.size.width / 2)
                    val y = change.position.y - (this@invoke.size.height / 2)
                    val r = (x.pow(2) + y.pow(2)).pow(0.5f)
                    // Part of the drag which is tangential to the circle around the wheel center
                    val tangentialDrag = dragAmount.x * (-y / r) + dragAmount.y * (x / r)

                    dragDistanceSinceLastUpdate.element += pxToMm(tangentialDrag)
                    if (abs(dragDistanceSinceLastUpdate.element) > updatedMillimeterPerStep.value) {
                        // The quotient is truncated toward zero and the sign is restored, so with
                        // 2 mm per step, 5.3 mm gives 2 steps and -5.3 mm gives -2. A distance
                        // exactly equal to one step does not trigger, because the check above is
                        // strict.
                        val steps = (abs(dragDistanceSinceLastUpdate.element) / updatedMillimeterPerStep.value).toInt() *
                                if (dragDistanceSinceLastUpdate.element > 0f) 1 else -1
                        // Keeps the remainder, 1.3 or -1.3 in that example, so slow drags still
                        // add up to later steps instead of being lost.
                        dragDistanceSinceLastUpdate.element -= steps * updatedMillimeterPerStep.value
                        onChangeSteps(steps)
                    }

                    launch {
                        // 57.295776 converts radians to degrees
                        rotation.snapTo(rotation.value + tangentialDrag * 57.295776f / 200f)
                    }
                }
            )
        }
    }
}
