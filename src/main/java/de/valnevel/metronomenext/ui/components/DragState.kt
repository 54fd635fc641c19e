/*
 * Tracks one vertical drag: callers set the pixel range, convert positions or deltas into
 * fractions of it, and startDrag then endDrag or cancelDrag emit matching DragInteraction events
 * and toggle the observable isDragging flag.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.mutableStateOf

internal class DragState(private val interactionSource: MutableInteractionSource) {

    private val isDraggingState = mutableStateOf(false)
    private var yMin = 0f
    private var yMax = 0f
    /**
     * Remembers the emitted start so the later Stop or Cancel can reference it; null while no drag
     * is active.
     */
    private var interaction: DragInteraction.Start? = null

    private fun setDragging(value: Boolean) {
        isDraggingState.value = value
    }

    val isDragging get() = isDraggingState.value
    fun setYRange(from: Float, to: Float) {
        yMin = from
        yMax = to
    }

    fun getRelativeValue(y: Float): Float {
        // With yMin 100 and yMax 300, y 200 gives 0.5 and y 50 clamps to 0.
        return ((y - yMin) / (yMax - yMin)).coerceIn(0f, 1f)
    }

    fun getRelativeDy(dy: Float): Float {
        // Not clamped: dy 50 over that range gives 0.25, and a negative dy stays negative.
        return dy / (yMax - yMin)
    }

    /** Cancels any previous drag before emitting a new start interaction. */
    suspend fun startDrag() {
        cancelDrag()
        val newInteraction = DragInteraction.Start()
        interactionSource.emit(newInteraction)
        interaction = newInteraction
        setDragging(true)
    }

    suspend fun endDrag() {
        val i = interaction
        if (i != null)
            interactionSource.emit(DragInteraction.Stop(i))
        interaction = null
        setDragging(false)
    }

    suspend fun cancelDrag() {
        val i = interaction
        if (i != null)
            interactionSource.emit(DragInteraction.Cancel(i))
        interaction = null
        setDragging(false)
    }
}
