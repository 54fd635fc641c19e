package de.valnevel.metronomenext.ui.components

/**
 * Suspends; cancels the drag held in item.metaData instead of ending it.
 */
suspend fun cancelDragging(item: DynamicRowItemState) {
    item.metaData.cancelDragging()
}
