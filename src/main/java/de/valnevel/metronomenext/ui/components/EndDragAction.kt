/*
 * Lets coroutine callers end the held DragState's drag by invoking this object.
 */
package de.valnevel.metronomenext.ui.components

internal class EndDragAction(private val dragState: DragState) {
    suspend operator fun invoke() {
        dragState.endDrag()
    }
}
