/*
 * Suspends while the item's metadata handles starting the drag.
 */
package de.valnevel.metronomenext.ui.components

internal suspend fun <T> startDragging(item: DynamicRowItemState<T>) {
    item.metaData.startDragging()
}
