/*
 * Turns presses on the speed wheel into tap-in taps. Each press time goes to the shared evaluator,
 * whose tap count is copied into the counter state. A badge fade is started, and the estimated
 * speed and next tap time are passed to the callback.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

import de.valnevel.metronomenext.misc.TapInEvaluator
import de.valnevel.metronomenext.misc.nanosToBpm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SpeedWheelTapInLoop(
    private val tapInEvaluator: TapInEvaluator,
    private val coroutineScope: CoroutineScope,
    private val onTapIn: (bpm: Float, tapInNanos: Long) -> Unit,
    private val tapInCounter: MutableIntState,
    private val badgeAlpha: Animatable<Float, AnimationVector1D>,
) {
    // An extension of the pointer event scope: only such functions may await its events.
    suspend operator fun AwaitPointerEventScope.invoke() {
        // Every press counts as a tap; the speed is only reported once the evaluator can estimate it
        while (true) {
            // Suspends until the next pointer event; moves and releases pass through without
            // effect.
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press) {
                // nanoTime is monotonic, so wall-clock changes cannot distort the intervals
                // between taps.
                tapInEvaluator.tap(System.nanoTime())
                tapInCounter.intValue = tapInEvaluator.numValues
                // The fade runs in its own coroutine so the suspending animation never delays
                // reading the next press. snapTo cancels any fade still running, so each tap
                // restarts it from fully opaque.
                coroutineScope.launch {
                    badgeAlpha.snapTo(1f)
                    badgeAlpha.animateTo(0f)
                }
                // The callback is skipped only while both values still equal Long.MAX_VALUE; it
                // fires as soon as either one differs.
                if (tapInEvaluator.dtNanos != Long.MAX_VALUE || tapInEvaluator.predictedNextTapNanos != Long.MAX_VALUE) {
                    onTapIn(
                        nanosToBpm(tapInEvaluator.dtNanos),
                        tapInEvaluator.predictedNextTapNanos
                    )
                }
            }
        }
    }
}
