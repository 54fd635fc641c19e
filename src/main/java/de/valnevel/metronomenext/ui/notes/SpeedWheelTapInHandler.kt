/*
 * Adapts the tap-in loop to Compose pointer input: each time the pointer input coroutine starts,
 * it opens one event scope and runs a fresh SpeedWheelTapInLoop there with the same collaborators.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import de.valnevel.metronomenext.misc.TapInEvaluator

import kotlinx.coroutines.CoroutineScope

class SpeedWheelTapInHandler(
    private val tapInEvaluator: TapInEvaluator,
    private val coroutineScope: CoroutineScope,
    private val onTapIn: (bpm: Float, tapInNanos: Long) -> Unit,
    private val tapInCounter: MutableIntState,
    private val badgeAlpha: Animatable<Float, AnimationVector1D>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // with puts the loop in scope so its extension operator can be called on this event
            // scope; the loop only ends when the coroutine is cancelled.
            with(SpeedWheelTapInLoop(tapInEvaluator, coroutineScope, onTapIn, tapInCounter, badgeAlpha)) { invoke() }
        }
    }
}
