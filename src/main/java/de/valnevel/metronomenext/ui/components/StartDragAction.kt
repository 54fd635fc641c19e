/*
 * Lets coroutine callers start the held DragState's drag by invoking this object.
 */
package de.valnevel.metronomenext.ui.components

internal class StartDragAction(private val dragState: DragState) {
    suspend operator fun invoke() {
        dragState.startDrag()
    }
}
