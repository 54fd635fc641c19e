package de.valnevel.metronomenext.ui.components

/**
 * Suspends like startDragging; call it from a coroutine to end the drag.
 */
suspend fun endDragging(item: DynamicRowItemState) {
    item.metaData.endDragging()
}
