/*
 * Lets coroutine callers cancel the held DragState's drag by invoking this object.
 */
package de.valnevel.metronomenext.ui.components

internal class CancelDragAction(private val dragState: DragState) {
    suspend operator fun invoke() {
        dragState.cancelDrag()
    }
}
