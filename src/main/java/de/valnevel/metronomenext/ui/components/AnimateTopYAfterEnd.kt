package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

/**
 * Not a suspend function: topY animates in the caller's scope with state.animationSpecDrag.
 */
fun animateTopYAfterEnd(item: DynamicRowItemState, scope: CoroutineScope, state: DynamicRowState) {
    item.metaData.animateToTargetTopY(scope, state.animationSpecDrag)
}
