/*
 * Delegates the item's top-y animation to its metadata, using the row's drag spec.
 */
package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

internal fun <T> animateTopYAfterCancel(item: DynamicRowItemState<T>, scope: CoroutineScope, state: DynamicRowState<T>) {
    item.metaData.animateToTargetTopY(scope, state.animationSpecDrag)
}
