/*
 * Delegates center-x animation to the item's metadata, also using the drag spec and scope.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

internal fun <T> animateCenterXAfterEnd(item: DynamicRowItemState<T>, scope: CoroutineScope, state: DynamicRowState<T>) {
    item.metaData.animateToTargetCenterX(scope, state.animationSpecDrag)
}
