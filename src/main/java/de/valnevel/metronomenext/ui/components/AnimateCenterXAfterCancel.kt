package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

/**
 * A cancelled drag reuses animationSpecDrag, the same spec as a completed drag.
 */
fun animateCenterXAfterCancel(item: DynamicRowItemState, scope: CoroutineScope, state: DynamicRowState) {
    item.metaData.animateToTargetCenterX(scope, state.animationSpecDrag)
}
