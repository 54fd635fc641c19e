/*
 * Composable lambdas for the note line editor. They cover icons and labels for the more, delete,
 * minimize, maximize and add actions, the content of an add-note-line button, and two previews.
 * The previews build an EditableNoteLineState and an EditableNoteLinesState from fixed notes and
 * show them in a Box at 300 dp width. The multi-line preview sends deletions back into its own
 * state's deleteNoteLine.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import kotlinx.collections.immutable.persistentListOf

@Suppress("UNUSED", "PropertyName")
internal val moreIcon = @Composable {
  // A null content description marks the icon as decorative, so accessibility services skip it.
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.more_vert_24px),
    contentDescription = null
  )
}

/**
 * deleteText and deleteIcon give a label and an icon for the same delete action. The minimize and
 * maximize properties below come in the same text-and-icon pairs.
 */
@Suppress("PropertyName")
internal val deleteText = @Composable {
  // stringResource resolves R.string.delete against the current configuration, so the label
  // follows the device language.
  Text(stringResource(R.string.delete))
}

@Suppress("PropertyName")
internal val deleteIcon = @Composable {
  // Unlike moreIcon, this icon has a content description, so accessibility services announce it.
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.delete_24px),
    contentDescription = "delete"
  )
}

@Suppress("PropertyName", "UNUSED")
internal val minimizeText = @Composable {
  Text(stringResource(R.string.minimize))
}

@Suppress("PropertyName", "UNUSED")
internal val minimizeIcon = @Composable {
  // ic_minimize and ic_maximize are separate drawables, so each of the two actions gets its own
  // icon next to its own label.
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.ic_minimize),
    contentDescription = "minimize"
  )
}

@Suppress("PropertyName", "UNUSED")
internal val maximizeText = @Composable {
  Text(stringResource(R.string.maximize))
}

@Suppress("PropertyName", "UNUSED")
internal val maximizeIcon = @Composable {
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.ic_maximize),
    contentDescription = "maximize"
  )
}

/**
 * Uses ic_delete_note rather than deleteIcon's delete_24px, so deleting one note looks different
 * from the general delete action.
 */
@Suppress("PropertyName")
internal val deleteNoteIcon = @Composable {
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.ic_delete_note),
    contentDescription = "delete note"
  )
}

@Suppress("PropertyName", "UNUSED")
internal val addNoteIcon = @Composable {
  // ic_add_note is a different drawable from add_24px, which addNoteLineContent uses for adding a
  // whole line.
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.ic_add_note),
    contentDescription = "add new note"
  )
}

/**
 * The RowScope receiver lets this content lay out in a row; the 8 dp start padding keeps the label
 * clear of the icon.
 */
@Suppress("PropertyName", "UNUSED")
internal val addNoteLineContent: @Composable RowScope.() -> Unit = {
  Icon(
    imageVector = ImageVector.vectorResource(R.drawable.add_24px),
    contentDescription = "add"
  )
  Text(
    text = stringResource(R.string.add_noteline),
    modifier = Modifier
      .padding(start = 8.dp)
  )
}

/**
 * Previews a single EditableNoteLine at line index 0 with key 3L. The Notes get no key argument,
 * so each key is whatever Note assigns, and highlighting in the state works only through those
 * keys.
 */
@Suppress("PropertyName", "UNUSED")
internal val paddedEditableNoteLinePreview = @Composable {
  // remember keeps one state across recompositions, so the selection and any edits survive redraws
  // instead of being rebuilt from these values each time.
  val state = remember {
    // Seven notes with seven tick positions, one per note, ascending between 0 and 1; the last
    // three are eighth triplets placed close together.
    EditableNoteLineState(
      lineIndex = 0,
      noteList = persistentListOf(
        Note(
          type = NoteType.GPrime,
          volume = 1f,
          duration = NoteDuration.Quarter,
        ),
        Note(
          type = NoteType.EPrime,
          volume = 1.0f,
          duration = NoteDuration.Eighth,
        ),
        Note(
          type = NoteType.C,
          volume = 0.5f,
          duration = NoteDuration.Sixteenth
        ),
        Note(
          type = NoteType.GPrime,
          volume = 1f,
          duration = NoteDuration.Quarter,
        ),
        Note(
          type = NoteType.HiHat,
          volume = 1.0f,
          duration = NoteDuration.EighthTriplet,
        ),
        Note(
          type = NoteType.HiHat,
          volume = 1.0f,
          duration = NoteDuration.EighthTriplet,
        ),
        Note(
          type = NoteType.HiHat,
          volume = 1.0f,
          duration = NoteDuration.EighthTriplet,
        ),
      ),
      positions = persistentListOf(0.1f, 0.2f, 0.4f, 0.5f, 0.77f, 0.83f, 0.9f),
      key = 3L
    )
  }
  // TopStart alignment pins the line to the top-left corner, and the start and top padding then
  // push it 10 dp in from each edge.
  Box(
    contentAlignment = Alignment.TopStart
  ) {
    // Width comes before padding, so the line stays 300 dp wide overall and its content gets 290
    // dp after the 10 dp start inset.
    EditableNoteLine(
      state = state,
      modifier = Modifier
        .width(300.dp)
        .padding(start = 10.dp, top = 10.dp)
    )
  }
}

/**
 * Previews EditableNoteLines with two lines holding the same seven notes in different orders.
 * Unlike the single-line preview, no positions are given here, so the state has only the rhythm to
 * work from.
 */
@Suppress("PropertyName", "UNUSED")
internal val paddedEditableNoteLinesPreview = @Composable {
  // The second list holds the same seven notes as the first, rotated so that the three hi-hat
  // triplets come first, followed by the first four notes.
  val state = remember {
    // The spread operator passes the elements of arrayOf as separate vararg arguments to
    // MultipleNoteLists, one persistent list per note line.
    EditableNoteLinesState(
      initialRhythm = MultipleNoteLists(
        *arrayOf(
          persistentListOf(
            Note(
              type = NoteType.GPrime,
              volume = 1f,
              duration = NoteDuration.Quarter,
            ),
            Note(
              type = NoteType.EPrime,
              volume = 1.0f,
              duration = NoteDuration.Eighth,
            ),
            Note(
              type = NoteType.C,
              volume = 0.5f,
              duration = NoteDuration.Sixteenth
            ),
            Note(
              type = NoteType.GPrime,
              volume = 1f,
              duration = NoteDuration.Quarter,
            ),
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
          ),
          persistentListOf(
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
            Note(
              type = NoteType.HiHat,
              volume = 1.0f,
              duration = NoteDuration.EighthTriplet,
            ),
            Note(
              type = NoteType.GPrime,
              volume = 1f,
              duration = NoteDuration.Quarter,
            ),
            Note(
              type = NoteType.EPrime,
              volume = 1.0f,
              duration = NoteDuration.Eighth,
            ),
            Note(
              type = NoteType.C,
              volume = 0.5f,
              duration = NoteDuration.Sixteenth
            ),
            Note(
              type = NoteType.GPrime,
              volume = 1f,
              duration = NoteDuration.Quarter,
            ),
          )
        )
      )
    )
  }
  // Uses the same TopStart box, 300 dp width and 10 dp insets as the single-line preview.
  Box(
    contentAlignment = Alignment.TopStart
  ) {
    // The callback passes on whatever EditableNoteLines hands it, so removing a line always goes
    // through the same state that draws the lines.
    EditableNoteLines(
      state = state,
      onDeleteNoteLineClicked = { state.deleteNoteLine(it) },
      modifier = Modifier
        .width(300.dp)
        .padding(start = 10.dp, top = 10.dp)
    )
  }
}
