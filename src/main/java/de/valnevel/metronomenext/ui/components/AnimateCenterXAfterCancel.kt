/*
 * Delegates the item's center-x animation to its metadata, using the row's drag spec.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

internal fun <T> animateCenterXAfterCancel(item: DynamicRowItemState<T>, scope: CoroutineScope, state: DynamicRowState<T>) {
    item.metaData.animateToTargetCenterX(scope, state.animationSpecDrag)
}
