/*
 * Holds a composable lambda that drives NoteSelector from two remembered states, a note type and a
 * duration. Tapping a type both selects it and swaps the glyphs between quarter and eighth.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType

internal object NoteSelectorLambdas {
  /**
   * Created once in the object, so every caller shares this one lambda instance; the cast gives it
   * the plain composable function type.
   */
  val noteSelectorPreview: @Composable () -> Unit = composableLambdaInstance(
      -1459996770, false,
      @Composable
      {
        // Held in remember so the choice survives recomposition. entries[0] throws if NoteType has
        // no entries.
        val noteType = remember {
          mutableStateOf(NoteType.entries[0])
        }
        val noteDuration = remember {
          // Starts at quarter, so the first tap switches the glyphs to eighths and the second
          // switches them back to quarters.
          mutableStateOf(NoteDuration.Quarter)
        }
        // Top arrangement and Start alignment are Column's defaults, so the selector lays out as
        // in a plain Column.
        Column(
          verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
          // The duration is read-only for the selector and changes only through the type callback
          // below.
          NoteSelector(
            selectedNoteType = noteType.value, 
            onNoteTypeChanged = {
              noteType.value=it
              // every selection also switches the duration between quarter and eighth
              noteDuration.value = if (noteDuration.value == NoteDuration.Quarter)
                NoteDuration.Eighth
              else NoteDuration.Quarter
            }, 
            lastSelectedNoteDuration = noteDuration.value
          )
        }
      }
  ) as @Composable () -> Unit
}
