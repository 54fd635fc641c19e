package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Content of one item in the editable list.
 * @param items Items to display
 * @param drawItem Function to draw the actual item
 * @param activeItemId Id of the item which is active (if any)
 */
class ItemsIndexedContent<T>(
    private val items: List<T>,
    private val drawItem: @Composable (item: T, listItemInfo: EditableListItemInfo, modifier: Modifier) -> Unit,
    private val state: EditableListData<T>,
    private val activeItemId: Long?,
    private val onActivateItemClicked: (item: T) -> Unit,
) {
    /**
     * Gui function to display an item.
     * @param scope Scope on which to use animateItem.
     * @param index Index of the item to compose.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, otherwise this throws.
        val item = items[index]
        val stableId = state.getStableId(item)

        // A null activeItemId means no item is active, so no stable id can match.
        val isActive = activeItemId != null && stableId == activeItemId
        val listItemInfo = EditableListItemInfo(isActive, false, true, index)

        val modifier = with(scope) { Modifier.animateItem() }

        // Keyed on the callback and item, so the same lambda is reused across recompositions and
        // the clickable modifier changes only when either of them changes.
        val onActivateItemClickedCallback = remember(onActivateItemClicked, item) {
            { onActivateItemClicked(item) }
        }
        drawItem(item, listItemInfo, modifier.clickable(onClick = onActivateItemClickedCallback))
    }
}
