package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType

import kotlinx.collections.immutable.persistentListOf

// These are the Composable singletons in the file

internal object MultiNoteLineLambdas {
  /**
   * Shows one MultiNoteLine of three note lists in a Column. Clicking a note line selects it, and
   * clicking it again clears the selection.
   */
  internal val multiNoteLinePreview: @Composable () -> Unit = { 
    Column {
      // remember keeps this state across recompositions. The three lists hold 4, 5 and 2 notes,
      // all EPrime at volume 1.0, and they differ only in duration, mixing plain and triplet
      // values.
      var state = remember { mutableStateOf(
        MultipleNoteLists(
          persistentListOf(
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              )
            ),
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.EighthTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.QuarterTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              )
            ),
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.EighthTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration =
                NoteDuration.QuarterTriplet
              )
            )
          )
        )
      ) }
      // -1 means no line is selected, so the note is highlighted in every line. Clicking the index
      // that is already selected sets it back to -1. The second callback argument is ignored.
      var selected = remember { mutableIntStateOf(-1) }
      // The highlighted note is noteLists[1][1], the QuarterTriplet second in the second list. If
      // the data changes so that there is no second list, or it has fewer than two notes, this
      // index throws.
      MultiNoteLine(
        noteLists = state.value,
        modifier = Modifier.fillMaxWidth(),
        fontSize = 12.sp,
        onNoteLineClicked = { noteIndex, _ -> 
          selected.intValue = if (noteIndex == selected.intValue) -1 else noteIndex
        },
        highlightNoteLineIndex = selected.intValue,
        highlightNoteWithKey = state.value.noteLists[1][1].key
      )
    }
  }

  
  /**
   * Same data, selection toggle and highlighted note as the Column version, but the line is the only
   * item of a LazyColumn that fills all available space.
   */
  internal val multiNoteLineInLazyColumnPreview: @Composable () -> Unit = { 
      var state = remember { mutableStateOf(
        MultipleNoteLists(
          persistentListOf(
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              )
            ),
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.EighthTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.QuarterTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Eighth
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.Quarter
              )
            ),
            persistentListOf(
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration = NoteDuration.EighthTriplet
              ),
              Note(
                type = NoteType.EPrime,
                volume = 1.0f,
                duration =
                NoteDuration.QuarterTriplet
              )
            )
          )
        )
      ) }
      var selected = remember { mutableIntStateOf(-1) }
      LazyColumn(modifier = Modifier.fillMaxSize()) { 
          // The key for highlightNoteWithKey is read from the remembered state, so the item
          // highlights the same note as in the Column version.
          item { MultiNoteLine(
            noteLists = state.value,
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            onNoteLineClicked = { noteIndex, _ -> 
              selected.intValue = if (noteIndex == selected.intValue) -1 else noteIndex
            },
            highlightNoteLineIndex = selected.intValue,
            highlightNoteWithKey = state.value.noteLists[1][1].key
          ) }
        }
    }

  
}
