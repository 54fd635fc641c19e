package de.valnevel.metronomenext.ui.components

/**
 * Suspends, so call it from a coroutine; drag state lives in item.metaData.
 */
suspend fun startDragging(item: DynamicRowItemState) {
    item.metaData.startDragging()
}
