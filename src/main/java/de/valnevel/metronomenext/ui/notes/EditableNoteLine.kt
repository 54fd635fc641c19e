/*
 * Provides the Compose UI for editing a rhythm made of several note lines. EditableNoteLines shows
 * one EditableNoteLine card per entry of EditableNoteLinesState.noteLineStates in a LazyColumn,
 * followed by a button that adds a line. It turns each card's callbacks into index- or
 * note-id-based calls on that shared state. Each card reads its expansion flag, note list,
 * positions and highlighted notes from its EditableNoteLineState, and only the overflow menu's
 * open flag is kept locally. compareRhythms is a separate helper that tells whether two
 * MultipleNoteLists hold the same notes in the same places.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

import kotlinx.collections.immutable.persistentListOf

/** True if both are null or if all note lines hold notes of equal content at equal places. */
fun MultipleNoteLists?.compareRhythms(other: MultipleNoteLists?) =
    if (this == null && other == null) {
        // Two null values count as the same rhythm.
        true
    } else if (this != null && other != null) {
        // The size check is needed because zip stops at the shorter sequence; without it, a rhythm
        // whose lines are a prefix of the other's would compare as equal.
        if (this.noteLists.size != other.noteLists.size)
            false
        else if (this.noteLists.isEmpty())
            // Two rhythms with no lines are equal.
            true
        else
            this.noteLists.asSequence().zip(other.noteLists.asSequence()) { nL1, nL2 ->
                if (nL1.size != nL2.size)
                    // Checked for the same reason as the line count: comparing [A, B] with [A]
                    // would zip only one pair and report true.
                    false
                else
                    nL1.asSequence().zip(nL2.asSequence()) { n1, n2 ->
                        n1.contentEquals(n2)
                    }.all { it }
            }.all { it }
    } else {
        // Exactly one side is null, so they differ.
        false
    }


@Composable
private fun EditableNoteLineDropDown(
    isExpanded: Boolean,
    onExpandedChanged: (Boolean) -> Unit,
    onDeleteClicked: () -> Unit,
    onCopyClicked: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The menu's open flag is local to this composable and separate from isExpanded, which belongs
    // to the line state and is changed only through onExpandedChanged.
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        IconButton(onClick = { expanded.value = true }) {
            Icon(Icons.Default.MoreVert, contentDescription = "localized description")
        }

        // Each item below closes the menu before running its callback, so the menu never stays
        // open after an action.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false}) {
            DropdownMenuItem(
                text = {
                    Text(text = "Delete")
                },
                onClick = {
                    expanded.value = false
                    onDeleteClicked()
                },
                leadingIcon = {
                    Icon(painterResource(R.drawable.delete_24px), "delete")
                }
            )
            HorizontalDivider()
            // Only one visibility item is shown. When the line is expanded it offers Hide and
            // passes false; otherwise it offers Expand and passes true.
            if (isExpanded) {
                DropdownMenuItem(
                    text = {
                        Text("Hide")
                    },
                    onClick = {
                        expanded.value = false
                        onExpandedChanged(false)
                    },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_invisible), "Settings") }
                )
            } else {
                DropdownMenuItem(
                    text = {
                        Text("Expand")
                    },
                    onClick = {
                        expanded.value = false
                        onExpandedChanged(true)
                    },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_visible), "Settings") }
                )
            }
        }
    }
}

@Composable
fun EditableNoteLine(
    state: EditableNoteLineState,
    modifier: Modifier = Modifier,
    onDeleteClicked: () -> Unit = {},
    onDeleteNoteLineClicked: () -> Unit = {},
    onCopyClicked: () -> Unit = {},
    onAddNoteClicked: () -> Unit = {},
    onSelectAllNotesClicked: (Boolean) -> Unit = {},
    onNoteMoved: (noteId: Long, newPosition: Int) -> Unit = { _, _ -> },
    onNoteClicked: (noteId: Long) -> Unit = { },
    onNoteLongClicked: (noteId: Long) -> Unit = { },
    highlightColor: Color = MaterialTheme.colorScheme.primary
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Column {

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // noteListIndex is zero-based, so one is added and the first line is labelled as
                // 1.
                Text(
                    stringResource(R.string.line_n, state.noteListIndex.intValue + 1),
                    modifier = Modifier.padding(start = 16.dp)
                )
                // The weighted spacer pushes the action buttons and the menu to the end of the
                // header row.
                Spacer(Modifier.weight(1f))
                AnimatedVisibility(state.isExpanded.value) {
                    // An empty line never counts as all selected, even with zero highlighted
                    // notes, so its button offers select all. Only the counts are compared: with 3
                    // notes and 3 highlighted this is true.
                    val isAllSelected by remember {
                        derivedStateOf {
                            state.noteListAndPositions.value.noteList.isNotEmpty()
                                    && state.highlightedNotes.value.size == state.noteListAndPositions.value.noteList.size
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        IconButton(
                            onClick = onDeleteClicked
                        ) {
                            Icon(painter = painterResource(R.drawable.ic_delete_note), contentDescription = "delete note")
                        }
                        IconButton(
                            onClick = onAddNoteClicked
                        ) {
                            Icon(painter = painterResource(R.drawable.add_24px), contentDescription = "add note")
                        }
                        // The negated flag is passed, so a click clears the selection when
                        // everything is selected and selects all notes otherwise.
                        IconButton(
                            onClick = { onSelectAllNotesClicked(!isAllSelected) }
                        ) {
                            if (isAllSelected)
                                Icon(
                                    imageVector = ImageVector.vectorResource(R.drawable.tab_close_24px),
                                    contentDescription = "clear selection")
                            else
                                Icon(
                                    imageVector = ImageVector.vectorResource(R.drawable.library_add_check_24px),
                                    contentDescription = "select all")
                        }
                    }
                }
                // The menu stays visible while the line is collapsed, so it is the way to expand
                // the line again. It writes the new expansion value straight into the line state.
                EditableNoteLineDropDown(
                    isExpanded = state.isExpanded.value,
                    onExpandedChanged = { state.isExpanded.value = it },
                    onDeleteClicked = onDeleteNoteLineClicked,
                    onCopyClicked = onCopyClicked
                )
            }
            // The note row is composed only while expanded. Its move callback's middle argument is
            // dropped, and only the note id and new position are forwarded.
            AnimatedVisibility(visible = state.isExpanded.value) {
                NoteLine(
                    noteList = state.noteListAndPositions.value.noteList,
                    modifier = Modifier.padding(vertical = 8.dp),
                    notePositions = state.noteListAndPositions.value.positions,
                    onClick = onNoteClicked,
                    onLongPress = onNoteLongClicked,
                    onNoteMoved = { noteId, _, newPosition -> onNoteMoved(noteId, newPosition) },
                    highlightedNotes = state.highlightedNotes.value,
                    highlightColor = highlightColor
                )
            }
        }
    }
}

@Composable
fun EditableNoteLines(
    state: EditableNoteLinesState,
    onDeleteNoteLineClicked: (index: Int) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp, 0.dp),
    highlightColor: Color = MaterialTheme.colorScheme.primary
) {
    LazyColumn(
        modifier = modifier.consumeWindowInsets(contentPadding),
        contentPadding = contentPadding,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {

        // Items are keyed by each line state's key rather than by index, so item state and
        // animateItem follow a line when other lines are inserted or removed.
        items(
            count = state.noteLineStates.size,
            key = { index -> state.noteLineStates[index].key}
        ) { index ->
            val noteLineState = state.noteLineStates[index]
            // Note-level actions go straight to the shared state with this line's index. Removing
            // the whole line is left to the caller through onDeleteNoteLineClicked.
            EditableNoteLine(
                state = noteLineState,
                modifier = Modifier.animateItem(),
                onDeleteClicked = {
                    state.deleteHighlightedOrLastNotes(index)
                },
                onDeleteNoteLineClicked = {
                    onDeleteNoteLineClicked(index)
                },
                onAddNoteClicked = {
                    state.addNote(index)
                },
                onSelectAllNotesClicked = { selectAll ->
                    if (selectAll)
                        state.highlightNoteLine(index)
                    else
                        state.clearHighlightedNotes(index)
                    state.enableMultiNoteSelection(true)
                },
                onNoteMoved = { noteId, newPosition ->
                    state.moveNote(noteId, newPosition)
                },
                onNoteClicked = { noteId ->
                    if (state.isMultiNoteSelectionActive.value) {
                        // While multi-selection is active, a click toggles the note's highlight.
                        // Multi-selection is switched on by a long press or by the select-all
                        // button, whether that button selects or clears.
                        state.highlightNoteToggle(noteId)
                    } else {
                        // Without multi-selection, a click goes to highlightSingleNote instead of
                        // toggling.
                        state.highlightSingleNote(noteId)
                    }
                },
                onNoteLongClicked = { noteId ->
                    state.enableMultiNoteSelection(true)
                    state.highlightNote(noteId)
                },
                highlightColor = highlightColor
            )
        }
        // The trailing item holds the add-line button and has no key of its own; it appends a line
        // through state.addNoteLine.
        item {
            val shape = MaterialTheme.shapes.large
            Surface(
                modifier = Modifier
                    .animateItem(),
                shape = shape,
                color = MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                TextButton(
                    onClick = {
                        state.addNoteLine()
                    },
                    modifier = Modifier
                        .fillMaxWidth(),
                ) {
                    Icon(painterResource(R.drawable.add_24px), contentDescription = "add line")
                }
            }
        }
    }
}

/**
 * Previews a single line holding one quarter note of type A.
 */
@Preview
@Composable
private fun EditableNoteLinePreview() {
    MetronomeTheme {
        val state = rememberEditableNoteLineState(
            MultipleNoteLists(noteLists = persistentListOf(persistentListOf(
                Note(
                    type = NoteType.A,
                    duration = NoteDuration.Quarter,
                    )
            )))
        )
        EditableNoteLine(state, highlightColor = MaterialTheme.colorScheme.primary)
    }
}

/**
 * Previews two lines, with seven and two default notes. Line deletion is wired to
 * state.deleteNoteLine here because EditableNoteLines leaves that step to its caller.
 */
@Preview
@Composable
private fun EditableNoteLinesPreview() {
    MetronomeTheme {
        val state = rememberEditableNoteLinesState(
            MultipleNoteLists(persistentListOf(
                persistentListOf(
                    Note(), Note(), Note(), Note(),
                    Note(), Note(), Note()
                ),
                persistentListOf(
                    Note(), Note()
                ))
            ),
        )
        EditableNoteLines(
            state = state,
            onDeleteNoteLineClicked = { index ->
                state.deleteNoteLine(index)
            },
            highlightColor = MaterialTheme.colorScheme.primary
        )
    }
}
