/*
 * Shifts a dragged item by relative deltas through its metadata, moving it vertically only when
 * allowed.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

internal fun <T> moveWhileDragging(
    item: DynamicRowItemState<T>,
    scope: CoroutineScope,
    dXRelative: Float,
    allowVerticalMovement: Boolean,
    dYRelative: Float,
) {
    // The target is the current centerX plus the delta, so 100 + 5 gives 105.
    item.metaData.moveTemporarilyToCenterX(scope, item.metaData.centerX + dXRelative)
    if (allowVerticalMovement) {
        item.metaData.moveTemporarilyToTopY(scope, item.metaData.topY + dYRelative)
    }
}
