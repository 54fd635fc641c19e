/*
 * Holds one composable lambda that shows NoteSpeedCompact for a sixteenth beat at 140 bpm with a
 * 0.25 step.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import de.valnevel.metronomenext.notes.NoteDuration

internal object NoteSpeedCompactLambdas {
  /**
   * The callbacks keep their empty defaults, so clicking the note value or the bpm does nothing
   * here.
   */
  val fullWidthNoteSpeedCompactPreview: @Composable () -> Unit = composableLambdaInstance(
      344315774, false,
      @Composable
      {
        // fillMaxWidth stretches the compact display across the available width. Its height is
        // left to the composable itself.
        NoteSpeedCompact(
          NoteDuration.Sixteenth, 140f, 0.25f,
          modifier = Modifier.fillMaxWidth(),
        )
      }
  ) as @Composable () -> Unit
}
