/*
 * Suspends while the item's metadata handles cancelling the drag.
 */
package de.valnevel.metronomenext.ui.components

internal suspend fun <T> cancelDragging(item: DynamicRowItemState<T>) {
    item.metaData.cancelDragging()
}
