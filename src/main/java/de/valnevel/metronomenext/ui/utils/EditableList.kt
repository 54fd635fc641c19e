/*
 * Renders an EditableListData as a LazyColumn with optional predefined rows, an editable section
 * and a closing spacer for the system bars. Every flag and list is collected from the state's
 * StateFlows with lifecycle awareness, so the list redraws when any of them changes. Taps and long
 * presses call back into the state to toggle the selection, or pass the item to onItemClicked. A
 * LaunchedEffect turns deletion counts into an undo snackbar.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R

/**
 * The predefined items, then the editable ones, each in a section that can be collapsed. A tap
 * activates an item; a long press selects it, and while items are selected a tap toggles the
 * selection. A deletion offers to undo it in the snackbar.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun <T> EditableList(
    state: EditableListData<T>,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(),
    onItemClicked: (T) -> Unit = {},
    snackbarHostState: SnackbarHostState,
    itemContent: @Composable (item: T, info: EditableListItemInfo, modifier: Modifier) -> Unit
) {
    val predefinedExpanded by state.predefinedListExpanded.collectAsStateWithLifecycle()
    val editableExpanded by state.editableListExpanded.collectAsStateWithLifecycle()
    val items by state.editableList.collectAsStateWithLifecycle()
    val activeItem by state.activeItem.collectAsStateWithLifecycle()
    val selectedItems by state.selectedItems.collectAsStateWithLifecycle()
    // Items are compared with the active item by key, not by equality, so a changed copy with the
    // same key is still shown as active.
    val activeKey = activeItem?.let { state.getStableId(it) }
    val predefinedItems = ItemsIndexedContent(state.predefinedList, itemContent, state, activeKey, onItemClicked)
    val resources = LocalResources.current
    val undo = stringResource(R.string.undo)

    // Keyed on state, so the collector restarts only when a different EditableListData is passed
    // in. showSnackbar suspends until the snackbar closes, so the next count is handled only after
    // that.
    LaunchedEffect(state) {
        state.deletions.collect { n ->
            val message = resources.getQuantityString(R.plurals.items_deleted, n, n)
            // undoDeletion restores the list saved by the latest deletion only.
            if (snackbarHostState.showSnackbar(message, undo) == SnackbarResult.ActionPerformed)
                state.undoDeletion()
        }
    }

    LazyColumn(modifier, state = state.lazyListState, contentPadding = contentPadding) {
        // Section headers appear only when predefined items exist. Without them the editable rows
        // are shown bare and are always expanded, as the condition on the editable rows shows.
        if (state.predefinedList.isNotEmpty()) {
            item(key = "predefined section") {
                EditableListSection(stringResource(R.string.predefined_items), predefinedExpanded,
                    onExpandClicked = state.setPredefinedListExpanded)
            }
            if (predefinedExpanded)
                // Predefined keys are strings with a prefix. That keeps them apart from the
                // section keys and from the Long keys of editable items, even when a predefined
                // and an editable item share an id.
                items(state.predefinedList.size, key = { "predefined " + state.getStableId(state.predefinedList[it]) }) {
                    predefinedItems(this, it)
                }
            item(key = "editable section") {
                EditableListSection(stringResource(R.string.custom_item), editableExpanded,
                    onExpandClicked = state.setEditableListExpanded)
            }
        }
        if (editableExpanded || state.predefinedList.isEmpty()) {
            itemsIndexed(items, key = { _, item -> state.getStableId(item) }) { index, item ->
                val key = state.getStableId(item)
                // The third flag is always false for editable rows.
                val info = EditableListItemInfo(key == activeKey, key in selectedItems, false, index)
                // animateItem animates rows that are moved, added or removed, and it depends on
                // the stable keys given to itemsIndexed. The click modifier goes to itemContent,
                // which has to apply it for taps to work.
                itemContent(item, info, Modifier.animateItem().combinedClickable(
                    onClick = { if (selectedItems.isEmpty()) onItemClicked(item) else state.toggleSelection(item) },
                    onLongClick = { state.toggleSelection(item) }
                ))
            }
        }
        // The spacer is always the last item, so the final row can scroll above the system bars.
        item(key = "bottom space", content = bottomSystemBarsSpacer)
    }
}
