package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

import kotlinx.collections.immutable.persistentListOf

/** Column containing several lines of notes.
 * @param noteLists Information on note-lists to display.
 * @param modifier Modifier for this composable.
 * @param fontSize Font size of notes. If set to TextUnit.Unspecified, the current default font size
 *   will be used. Note, that the size of this composable is never bigger than necessary, i.e. if the
 *   font size is increased, the space for the position-marker will also increase accordingly.
 * @param onNoteLineClicked What to do when a note line is clicked. First argument defines the
 *   index of the note line, the second argument states the key of the note which is closest
 *   to the click position.
 * @param enableDrag Boolean if the notes can be dragged or not.
 * @param onDrag What to do while dragging. First argument is the index of the note-line, second
 *   argument is the key of the note which is dragged. Third and fourth argument are the drag
 *   amount in x and y direction.
 * @param onDragEnd Callback when drag ends. First argument is the index of the note-line, second
 *   argument is the key of the note which was dragged.
 * @param allowVerticalMovement If true, note can be moved in y direction. If false, note can only
 *   be moved in x direction.
 * @param onNotePositionChange Callback which is called when move changes the note. First
 *   argument defines the line index, which should be changed, the second argument
 *   defines the key, the third and fourth argument fully define the new position of the note.
 * @param highlightNoteLineIndex Which note-line should be highlighted. If set to -1, all note lines
 *   will be highlighted.
 * @param highlightNoteWithKey Which note should be highlighted
 * @param reserveSpaceForPositionMarker If true, space will be reserved below the notes for
 *   an indicator. If notes are put in a column, the position of the indicator would follow the position
 *   of the note, which would look like a sort of knob. If e.g. notes are put in a box, this does not
 *   make sense, so in that case it may be better to set reserveSpaceForPositionMarker to false,
 *   and reserve space for the position indicator separately.
 * @param positionMarkerAtKey Where the position-marker should be shown
 *  (only relevant if reserveSpaceForPositionMarker is set to true).
 */
@Composable
fun MultiNoteLine(
    noteLists: MultipleNoteLists,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = TextUnit.Unspecified,
    onNoteLineClicked: ((noteLineIndex: Int, newKey: Long) -> Unit)? = null,
    enableDrag: Boolean = true,
    onDrag: (noteLineIndex: Int, key:Long, xAmount: Dp, yAmount: Dp) -> Unit = {_,_, _, _ -> },
    onDragEnd: (noteLineIndex: Int, key: Long) -> Unit = {_,_-> },
    allowVerticalMovement: Boolean = true,
    onNotePositionChange: (lineIndex: Int, key: Long, ix: Int, iy: Int) -> Unit = {_,_,_,_ ->},
    highlightNoteLineIndex: Int = -1,
    highlightNoteWithKey: Long = Long.MAX_VALUE,
    reserveSpaceForPositionMarker: Boolean = false,
    positionMarkerAtKey: Long = Long.MAX_VALUE
) {
    // The column's height is its minimum intrinsic height, so it is never taller than the note
    // lines (and marker) need, even if the caller's modifier allows more.
    Column(modifier = modifier.height(IntrinsicSize.Min)) {
        // Precondition: noteLists.positions needs an entry for every index of noteLists.noteLists,
        // or this lookup throws.
        noteLists.noteLists.forEachIndexed { index, noteList ->
            val positions = noteLists.positions[index]

            // Without a callback the row gets no clickable modifier, so it neither consumes taps
            // nor shows click feedback.
            val clickModifier = if (onNoteLineClicked == null)
                Modifier
            else
                Modifier.clickable{ onNoteLineClicked(index, Long.MAX_VALUE)}
            // With weight(fill = false), lines share the available height equally but may stay
            // smaller than their share.
            val rowModifier = Modifier
                .fillMaxWidth()
                .weight(weight = 1f, fill = false)
                .then(clickModifier)

            // NoteLine only knows its own notes, so each callback is wrapped to prepend this
            // line's index before reaching the caller.
            NoteLine(
                noteList = noteList,
                modifier = rowModifier,
                notePositions = positions,
                fontSize = fontSize,
                onClick = if (onNoteLineClicked == null) null else { newKey ->
                    onNoteLineClicked(index, newKey)
                },
                onDrag = { key, xAmount, yAmount ->
                    onDrag(index, key, xAmount, yAmount)
                },
                onDragEnd = { key ->
                    onDragEnd(index, key)
                },
                enableDrag = enableDrag,
                allowVerticalDragging = allowVerticalMovement,
                onNoteMoved = { key, ix, iy ->
                    onNotePositionChange(index, key, ix, iy) },
                highlightedNotes = if (highlightNoteLineIndex == index || highlightNoteLineIndex == -1)
                    persistentListOf(highlightNoteWithKey) else persistentListOf()
            )
        }
        // The marker's height follows the font size, so a larger font also enlarges the marker
        // area.
        if (reserveSpaceForPositionMarker) {
            // The font size is taken from the explicit fontSize first, then from the current text
            // style, and 16.sp only if both are unspecified.
            val size = if (fontSize.isUnspecified) {
                val styleFontSize = LocalTextStyle.current.fontSize
                if (styleFontSize.isUnspecified)
                    16.sp
                else
                    styleFontSize
            } else {
                fontSize
            }
            val density = LocalDensity.current
            // The marker is 80% of the font height. For example, 20.sp at font scale 1 gives
            // 20.dp, so the marker is 16.dp tall.
            val sizeDp = with(density) {size.toDp() * 0.8f}

            // Long.MAX_VALUE means no marker key was given. It maps to Float.MAX_VALUE, the same
            // value used when the key is not found.
            val position = if (positionMarkerAtKey == Long.MAX_VALUE)
                Float.MAX_VALUE
            else
                noteLists.getPositionOfNoteWithKey(positionMarkerAtKey)
            // negative or NaN positions mean that the key was not found
            val positionValid = if (position >= 0f) position else Float.MAX_VALUE
            PositionIndicator(
                relativePosition = positionValid,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(sizeDp)
            )
        }
    }
}

/**
 * Preview with two identical lines of four notes, checking that the lines split the height evenly.
 */
@Preview(widthDp = 600, heightDp = 200)
@Composable
fun MultiNote2LineTest() {
    MetronomeTheme {
        Column {
            MultiNoteLine(
                noteLists = MultipleNoteLists(
                    persistentListOf(Note(NoteType.A), Note(NoteType.C), Note(NoteType.EPrime), Note(NoteType.A)),
                    persistentListOf(Note(NoteType.A), Note(NoteType.C), Note(NoteType.EPrime), Note(NoteType.A))
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(MaterialTheme.colorScheme.onSecondary),
            )
        }
    }
}

/**
 * Preview with two lines that have different note values, checking how unlike lines are laid out
 * together.
 */
@Preview(widthDp = 600, heightDp = 200)
@Composable
fun MultiNote2LineTest2() {
    MetronomeTheme {
        Column {
            MultiNoteLine(
                noteLists = MultipleNoteLists(
                    persistentListOf(Note(duration = NoteDuration.Eighth), Note(duration = NoteDuration.Eighth)),
                    persistentListOf(Note(duration = NoteDuration.EighthTriplet), Note(duration = NoteDuration.EighthTriplet),
                        Note(duration = NoteDuration.EighthTriplet))
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(100.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(MaterialTheme.colorScheme.onSecondary),
            )
        }
    }
}
