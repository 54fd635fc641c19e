/*
 * Lays out one line of notes in a column: a strip of tuplet marks on top, then a DynamicRow that
 * places each note's glyph at its horizontal position. Positions come from the caller or, when
 * absent, from getNotePositions. The same positions feed both the TupletFinder and the row, so
 * marks and notes line up. The row's callbacks hand back notes, which are turned into note keys
 * before they reach the caller.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.takeOrElse

import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.TupletFinder
import de.valnevel.metronomenext.notes.getNotePositions
import de.valnevel.metronomenext.ui.components.DynamicRow

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

/**
 * One line of notes, each placed at its position, with the tuplet marks above them.
 * @param notePositions Horizontal centre of every note in [0, 1]; null spreads the notes by their
 *   durations over the whole width.
 * @param fontSize Size of the notes; a glyph is twice as high as this size. Unspecified takes the
 *   current text style's size.
 * @param onClick Called with the key of a clicked note; null leaves the notes unclickable.
 * @param onLongPress Called with the key of a long-pressed note.
 * @param onDrag Called while a note is dragged, with its key and the drag amount.
 * @param onDragEnd Called with the key of a note when its drag ends.
 * @param onNoteMoved Called while dragging, when a note should move to another index: its key, its
 *   current index and the new index.
 * @param highlightedNotes Keys of the notes drawn in highlightColor.
 */
@Composable
fun NoteLine(
    noteList: PersistentList<Note>,
    modifier: Modifier = Modifier,
    notePositions: ImmutableList<Float>? = null,
    fontSize: TextUnit = TextUnit.Unspecified,
    onClick: ((Long) -> Unit)? = null,
    onLongPress: ((Long) -> Unit)? = null,
    onDrag: (Long, Dp, Dp) -> Unit = { _, _, _ -> },
    onDragEnd: (Long) -> Unit = { },
    enableDrag: Boolean = true,
    allowVerticalDragging: Boolean = true,
    onNoteMoved: (key: Long, fromIndex: Int, toIndex: Int) -> Unit = { _, _, _ -> },
    highlightedNotes: List<Long> = persistentListOf(),
    highlightColor: Color = MaterialTheme.colorScheme.primary,
) {
    // Falls back twice: an unspecified fontSize takes the text style's size, and if that is
    // unspecified too, 16.sp.
    val size = fontSize.takeOrElse { LocalTextStyle.current.fontSize.takeOrElse { 16.sp } }
    // Example: 16.sp at font scale 1 converts to 16.dp, so each note glyph is 32.dp high.
    val noteHeight = with(LocalDensity.current) { size.toDp() * 2 }
    // getNotePositions works on a list of lines, so the single line is wrapped and result [0] is
    // taken. Because remember is keyed on noteList, the positions are recomputed only when the
    // notes change.
    val positions = notePositions ?: remember(noteList) { persistentListOf(noteList).getNotePositions()[0] }
    // The finder keeps the keys of the tuplets it found before, so their marks can move smoothly.
    val tupletFinder = remember { TupletFinder() }
    // Updated whenever the notes or their positions change, so the marks follow caller-given
    // positions as well as computed ones.
    val tuplets = remember(noteList, positions) { tupletFinder.update(noteList, positions) }
    Column(modifier) {
        // The mark strip is 0.6 of a note height, for example 19.2.dp for 32.dp notes. It sits
        // above the row because Column stacks its children in order.
        TupletCollection(tuplets, Modifier.fillMaxWidth().height(noteHeight * 0.6f))
        // A null onClick or onLongPress stays null through let, so the row gets no click handler
        // at all rather than an empty one.
        DynamicRow(
            items = noteList,
            singleItemContent = { note, itemModifier ->
                CompositionLocalProvider(
                    LocalContentColor provides if (note.key in highlightedNotes) highlightColor else LocalContentColor.current
                ) {
                    // SingleNote tints from LocalContentColor, so providing highlightColor here is
                    // what recolours a highlighted note. The check scans highlightedNotes once for
                    // each note.
                    SingleNote(note.type, note.duration, note.volume, itemModifier.height(noteHeight))
                }
            },
            obtainKey = { it.key },
            modifier = Modifier.fillMaxWidth(),
            positions = positions,
            onItemClicked = onClick?.let { { note: Note -> it(note.key) } },
            onItemLongClicked = onLongPress?.let { { note: Note -> it(note.key) } },
            onDrag = { note, x, y -> onDrag(note.key, x, y) },
            onDragEnd = { onDragEnd(it.key) },
            enableDrag = enableDrag,
            allowVerticalMovement = allowVerticalDragging,
            onItemPositionChange = { note, from, to -> onNoteMoved(note.key, from, to) },
        )
    }
}
