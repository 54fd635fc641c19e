/*
 * Pairs an item's state value with its row metadata.
 */
package de.valnevel.metronomenext.ui.components

internal data class DynamicRowItemState<T>(
    val state: T,
    val metaData: DynamicRowItemMetaData
)
