/*
 * Delegates top-y animation to the item's metadata, also using the drag spec and scope.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

internal fun <T> animateTopYAfterEnd(item: DynamicRowItemState<T>, scope: CoroutineScope, state: DynamicRowState<T>) {
    item.metaData.animateToTargetTopY(scope, state.animationSpecDrag)
}
