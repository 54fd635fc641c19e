package de.valnevel.metronomenext.ui.components

import kotlinx.coroutines.CoroutineScope

/**
 * A cancelled drag reuses animationSpecDrag for topY, matching the completed-drag path.
 */
fun animateTopYAfterCancel(item: DynamicRowItemState, scope: CoroutineScope, state: DynamicRowState) {
    item.metaData.animateToTargetTopY(scope, state.animationSpecDrag)
}
