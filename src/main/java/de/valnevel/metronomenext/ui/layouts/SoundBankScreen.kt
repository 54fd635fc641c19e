/*
 * Shows the list of sound banks as a Material 3 screen whose top bar, actions and list all react
 * to the selection held by state.editableList. The selection flow is collected once and reduced to
 * a boolean. That boolean switches the title between a count and a fixed label, switches the
 * navigation icon between clear and back, and reveals the move-up and move-down actions. The list
 * and the top bar share a nested-scroll connection, so the bar collapses as the list scrolls. Row
 * taps make a bank active through the state, while row option tasks and the FAB are handed to
 * caller-supplied callbacks.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.material3.LocalContentColor
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.utils.EditableList
import de.valnevel.metronomenext.ui.utils.EditableListItem
import de.valnevel.metronomenext.ui.utils.EditableListOverflowMenu
import de.valnevel.metronomenext.ui.utils.ListItemTask
import de.valnevel.metronomenext.ui.utils.NavigationIconState
import de.valnevel.metronomenext.ui.utils.OverflowMenuCallbacks
import kotlinx.collections.immutable.persistentSetOf
import kotlinx.coroutines.launch

/**
 * Only state is required, and every callback defaults to a no-op, so the screen renders without
 * any navigation wiring. Edit and copy share onEditSoundBankClick and are told apart by its copy
 * flag. In this function canEdit only decides whether the back arrow appears when nothing is
 * selected.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundBankScreen(
    state: SoundBankScreenState,
    modifier: Modifier = Modifier,
    navigateBack: () -> Unit = { },
    canEdit: Boolean = true,
    onAddSoundBankClick: () -> Unit = { },
    onEditSoundBankClick: (soundBank: SoundBank, copy: Boolean) -> Unit = { _, _ -> },
    onInfoClicked: (soundBank: SoundBank) -> Unit = { }
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below started, so the
    // title and actions follow the flow only while the screen is visible.
    val selectedItems by state.editableList.selectedItems.collectAsStateWithLifecycle()
    // Wrapped in derivedStateOf so readers of hasSelection recompose only when the set flips
    // between empty and non-empty, not on every change to its contents.
    val hasSelection by remember {
        derivedStateOf { selectedItems.isNotEmpty() }
    }
    val scope = rememberCoroutineScope()
    val lazyListState = state.editableList.lazyListState
    val snackbarHostState = remember { SnackbarHostState() }
    val topAppBarState = rememberTopAppBarState()
    // canScroll lets the bar collapse only when the list can scroll either way, so a list short
    // enough to fit never hides the title. The collapsedFraction check keeps a partly collapsed
    // bar able to expand again after the list stops being scrollable.
    val titleScrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(
        topAppBarState,
        canScroll = remember(state, topAppBarState) {
            {
                state.editableList.lazyListState.canScrollForward
                        || state.editableList.lazyListState.canScrollBackward
                        || topAppBarState.collapsedFraction > 0f
            }
        }
    )

    // Remembered with state as the key, so the menu receives the same callback object across
    // recompositions until the state instance changes.
    val overflowCallbacks = remember(state) {
        object : OverflowMenuCallbacks {
            override fun onExportClicked() {
            }

            override fun onImportClicked() {
            }

            override fun onShareClicked() {
            }

            // deletes the selection, or all items if nothing is selected
            override fun onDeleteClicked() {
                // Reads the flow's value at click time instead of the collected snapshot, so the
                // choice uses the current selection even before recomposition.
                if (state.editableList.selectedItems.value.isNotEmpty())
                    state.editableList.deleteSelectedItems()
                else
                    state.editableList.deleteAllItems()
            }

            override fun onSettingsClicked() {
            }
        }
    }

    Scaffold(
        modifier = modifier.nestedScroll(titleScrollBehavior.nestedScrollConnection),
        topBar = {
            TopAppBar(
                title = {
                    if (hasSelection) {
                        // During a selection the title is the number of selected items, for
                        // example 3 when three rows are selected.
                        Text(
                            text = selectedItems.size.toString()
                        )
                    } else {
                        Text(
                            text = stringResource(R.string.sounds)
                        )
                    }
                },
                navigationIcon = {
                    val navigationIconState = if (hasSelection) NavigationIconState.Clear
                        else if (canEdit) NavigationIconState.Arrow
                        else NavigationIconState.Off
                    when (navigationIconState) {
                        // Selection wins over canEdit: while any item is selected, the icon clears
                        // the selection. Otherwise canEdit picks the back arrow, and Off leaves
                        // the slot empty.
                        NavigationIconState.Clear -> {
                            val onClearClicked: () -> Unit = remember(state) { { state.editableList.clearSelectedItems() } }
                            IconButton(onClick = onClearClicked) {
                                ClearIcon()
                            }
                        }
                        NavigationIconState.Arrow -> {
                            IconButton(onClick = navigateBack) {
                                NavigateUpIcon()
                            }
                        }
                        NavigationIconState.Off -> { }
                    }
                },
                actions = {
                    if (hasSelection) {
                        val onMoveUpClicked: () -> Unit = remember(scope, state, lazyListState) {
                            {
                                // The move runs in a coroutine because animateScrollToItem
                                // suspends, and the viewport only shifts when moveSelectedItemsUp
                                // returns true.
                                scope.launch {
                                    if (state.editableList.moveSelectedItemsUp()) {
                                        // Scrolls one item up and passes the negated pixel offset
                                        // of the first visible item. For example, index 5 with
                                        // offset 30 animates to index 4 with offset -30, while
                                        // index 0 stays 0 through coerceAtLeast.
                                        val targetIndex = (lazyListState.firstVisibleItemIndex - 1).coerceAtLeast(0)
                                        lazyListState.animateScrollToItem(targetIndex, -lazyListState.firstVisibleItemScrollOffset)
                                    }
                                }
                            }
                        }
                        IconButton(onClick = onMoveUpClicked) {
                            MoveUpIcon()
                        }

                        val onMoveDownClicked: () -> Unit = remember(scope, state, lazyListState) {
                            {
                                scope.launch {
                                    if (state.editableList.moveSelectedItemsDown()) {
                                        // Mirrors the upward case one row down: first visible
                                        // index 5 with offset 30 animates to index 6 with offset
                                        // -30.
                                        val targetIndex = lazyListState.firstVisibleItemIndex + 1
                                        lazyListState.animateScrollToItem(targetIndex, -lazyListState.firstVisibleItemScrollOffset)
                                    }
                                }
                            }
                        }
                        IconButton(onClick = onMoveDownClicked) {
                            MoveDownIcon()
                        }
                    }
                    EditableListOverflowMenu(overflowCallbacks, showImportExport = false)
                },
                scrollBehavior = titleScrollBehavior
            )
        },
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddSoundBankClick) {
                AddIcon()
            }
        },
    ) { innerPadding ->
        val titleFontSize = with(LocalDensity.current) { 18.dp.toSp() }
        val layoutDirection = LocalLayoutDirection.current
        // innerPadding goes in as contentPadding so items can scroll under the top bar and the FAB
        // yet still be reachable at both ends. consumeWindowInsets stops nested content from
        // applying the same insets again.
        // The bottom adds the FAB's room (56 dp and its 16 dp margin) to the scaffold's padding.
        EditableList(
            state = state.editableList,
            modifier = Modifier
                .fillMaxSize()
                .consumeWindowInsets(innerPadding),
            contentPadding = PaddingValues(
                start = innerPadding.calculateStartPadding(layoutDirection),
                top = innerPadding.calculateTopPadding(),
                end = innerPadding.calculateEndPadding(layoutDirection),
                bottom = innerPadding.calculateBottomPadding() + 72.dp
            ),
            onItemClicked = remember(state) {
                {
                    // A plain tap on a row hands that sound bank to the state as the active one.
                    state.setActiveSoundBank(it)
                }
            },
            snackbarHostState = snackbarHostState
        ) { entry, properties, modifier ->
            val context = LocalContext.current
            val isActive = properties.isActive
            val isSelected = properties.isSelected
            val isReadOnly = properties.readOnly
            // Keyed on entry so each row keeps its own callback. Edit and Copy differ only in the
            // copy flag, Delete removes just this entry by its key, and Info forwards the entry as
            // it is.
            val clickCallback: (ListItemTask) -> Unit = remember(onEditSoundBankClick, entry, state, onInfoClicked) {
                {task: ListItemTask ->
                    when(task) {
                        ListItemTask.Edit -> onEditSoundBankClick(entry, false)
                        ListItemTask.Delete -> state.editableList.deleteItems(persistentSetOf(entry.key))
                        ListItemTask.Copy -> onEditSoundBankClick(entry, true)
                        ListItemTask.Info -> onInfoClicked(entry)
                    }
                }
            }

            // Passes the row flags from properties through unchanged and marks every sound bank as
            // copyable.
            EditableListItem(
                title = {
                    Text(
                        text = entry.name.asString(context),
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                },
                description = {
                    SoundBankSupportingText()
                },
                icon = {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        shape = CircleShape,
                        color = Color.Transparent,
                        border = BorderStroke(1.dp, color = LocalContentColor.current)
                    ) {
                        // The circle fills the icon slot with a transparent background and a 1 dp
                        // outline in the current content color, and the letter sits centered
                        // inside it.
                        Box(
                            Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // first letter of the sound bank name
                            val text = entry.name.asString(context).getOrNull(0)?.toString() ?: ""
                            // An empty name makes getOrNull return null, so this draws an empty
                            // string inside the circle rather than failing.
                            Text(text, fontSize = titleFontSize)
                        }
                    }
                },
                modifier = modifier,
                onOptionsClicked = clickCallback,
                isActive = isActive,
                isSelected = isSelected,
                readOnly = isReadOnly,
                isCopyable = true,
                false
            )
        }
    }
}

/**
 * Wraps the preview content in MetronomeTheme so the screen renders under the app's theme in the
 * IDE preview.
 */
@Preview
@Composable
private fun SoundBankPreview() {
    MetronomeTheme {
        SoundBankScreenPreviewContent()
    }
}
