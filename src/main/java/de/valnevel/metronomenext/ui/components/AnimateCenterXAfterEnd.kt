package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

/**
 * Not a suspend function: the animation gets the caller's scope and state.animationSpecDrag.
 */
fun animateCenterXAfterEnd(item: DynamicRowItemState, scope: CoroutineScope, state: DynamicRowState) {
    item.metaData.animateToTargetCenterX(scope, state.animationSpecDrag)
}
