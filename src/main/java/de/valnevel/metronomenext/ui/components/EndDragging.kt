/*
 * Suspends while the item's metadata handles ending the drag.
 */
package de.valnevel.metronomenext.ui.components

internal suspend fun <T> endDragging(item: DynamicRowItemState<T>) {
    item.metaData.endDragging()
}
