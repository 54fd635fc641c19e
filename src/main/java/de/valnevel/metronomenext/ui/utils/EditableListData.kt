/*
 * Holds the UI state of an editable list, while the list itself belongs to the owner. Changes are
 * never applied here: they go to setEditableList or insertItems, and the next value of
 * editableList shows the result. The selection is a set of keys in a StateFlow. deleteItems saves
 * the previous list for one undo and emits the number of removed items on deletions for the
 * snackbar. Moves swap selected items with unselected neighbours on a mutable copy and store it
 * only when something moved.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * State of an editable list: a fixed list of predefined items and an editable list, whose items
 * can be selected, moved, deleted (with undo) and appended. Items are told apart by their keys.
 * @param predefinedList Items which can't be edited.
 * @param editableList Items which can be edited; changes come back through setEditableList.
 * @param getKey Unique key of an item.
 * @param activeItem The active item, if any.
 * @param setEditableList Stores a changed editable list.
 * @param insertItems Stores new items at the end of the editable list.
 */
class EditableListData<T>(
    val predefinedList: ImmutableList<T>,
    val editableList: StateFlow<PersistentList<T>>,
    private val getKey: (T) -> Long,
    val predefinedListExpanded: StateFlow<Boolean>,
    val editableListExpanded: StateFlow<Boolean>,
    val activeItem: StateFlow<T?>,
    private val setEditableList: (PersistentList<T>) -> Unit,
    private val insertItems: (List<T>) -> Unit,
    val setPredefinedListExpanded: (Boolean) -> Unit,
    val setEditableListExpanded: (Boolean) -> Unit
) {
    /**
     * Created once per instance, so the scroll position lasts as long as this object does.
     */
    val lazyListState = LazyListState()

    private val _selectedItems = MutableStateFlow<Set<Long>>(setOf())
    /** Keys of the selected items of the editable list. */
    val selectedItems = _selectedItems.asStateFlow()

    /** The editable list before the last deletion, for undo. */
    private var beforeDeletion: PersistentList<T>? = null

    /** Number of items of each deletion, for the undo message. */
    val deletions = MutableSharedFlow<Int>(extraBufferCapacity = 1)

    fun getStableId(item: T) = getKey(item)

    fun toggleSelection(item: T) {
        val key = getKey(item)
        // The selection holds keys, so it survives an item being replaced by an edited copy with
        // the same key.
        _selectedItems.value = if (key in selectedItems.value) selectedItems.value - key else selectedItems.value + key
    }

    fun clearSelectedItems() {
        // A new empty set is assigned, so collectors see the change.
        _selectedItems.value = setOf()
    }

    /** Deletes the items with the given keys; undoDeletion brings them back. */
    fun deleteItems(keys: Set<Long>) {
        // Works on the latest value the owner published.
        val list = editableList.value
        // Each deletion overwrites the saved list, so only one level of undo exists.
        beforeDeletion = list
        val remaining = list.removingAll { getKey(it) in keys }
        setEditableList(remaining)
        // Deleted keys leave the selection, and selected items that were not deleted stay
        // selected.
        _selectedItems.value = selectedItems.value - keys
        // The count is the number of items actually removed: keys {3, 9} where only 3 exists emit
        // 1. tryEmit never suspends, so this can be called from a plain click handler.
        deletions.tryEmit(list.size - remaining.size)
    }

    fun deleteSelectedItems() = deleteItems(selectedItems.value)

    /**
     * Goes through the same path as any deletion, so clearing the whole list can be undone too.
     */
    fun deleteAllItems() = deleteItems(editableList.value.map(getKey).toSet())

    fun undoDeletion() {
        beforeDeletion?.let { setEditableList(it) }
        // Clearing the saved list makes a second undo do nothing.
        beforeDeletion = null
    }

    fun appendItems(items: List<T>) = insertItems(items)

    /** Moves every selected item one place up; false if none could move. */
    fun moveSelectedItemsUp() = moveSelectedItems(-1)

    /** Moves every selected item one place down; false if none could move. */
    fun moveSelectedItemsDown() = moveSelectedItems(1)

    private fun moveSelectedItems(step: Int): Boolean {
        val items = editableList.value.toMutableList()
        // The indices are ascending, in list order.
        val indices = items.indices.filter { getKey(items[it]) in selectedItems.value }
        var moved = false
        // the item next to the moving side goes first, so neighbours don't swap with each other
        for (i in if (step < 0) indices else indices.reversed()) {
            val target = i + step
            // A move is skipped when the target is outside the list or holds a selected item. In
            // [a, b, c, d] with b and d selected, moving up swaps b with a and then d with c,
            // giving [b, a, d, c]. With only a and b selected, a has no target and b's target is
            // selected, so nothing moves and false is returned.
            if (target in items.indices && getKey(items[target]) !in selectedItems.value) {
                // also swaps the two slots: items[i] receives the old target while the target
                // receives the original items[i].
                items[target] = items[i].also { items[i] = items[target] }
                moved = true
            }
        }
        if (moved)
            // The owner receives a new persistent list only when at least one item moved.
            setEditableList(items.toPersistentList())
        return moved
    }
}
