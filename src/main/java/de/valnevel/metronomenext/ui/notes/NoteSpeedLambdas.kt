/*
 * Holds three NoteSpeed set-ups: one sized by its content, one fixed at 300 x 200 dp and one
 * filling its parent. Each is paired with a lambda that shows it inside a Surface. The wrappers
 * pass the set-up lambda itself as Surface content, so each pair differs only in background and
 * content colour. All set-ups use one millimetre per step and a 20 to 400 bpm range.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.notes.NoteDuration

internal object NoteSpeedLambdas {
  /**
   * The positional arguments are duration, bpm and bpmStep: a sixteenth beat at 30 bpm in steps of
   * 0.5.
   */
  val noteSpeed: @Composable () -> Unit = composableLambdaInstance(
      1889342745, false,
      @Composable
      {
        // With no size modifier, the size comes from the content alone.
        NoteSpeed(
          NoteDuration.Sixteenth, 30f, 0.5f,
          stepScale = 1f, bpmMin = 20f, bpmMax = 400f,
        )
      }
  ) as @Composable () -> Unit
  /**
   * Surface puts the theme's surface background and matching content color behind the note speed.
   */
  val noteSpeedOnSurfacePreview: @Composable () -> Unit = composableLambdaInstance(
      -948821036, false,
      @Composable
      {
        Surface(content = noteSpeed)
      }
  ) as @Composable () -> Unit
  /**
   * Here bpm 3.5 with step 0.5 is formatted by bpmString like any other value.
   */
  val fixedSizeNoteSpeed: @Composable () -> Unit = composableLambdaInstance(
      -517224530, false,
      @Composable
      {
        // Fixed 300 x 200 dp bounds, independent of how much room the text needs.
        NoteSpeed(
          NoteDuration.Sixteenth, 3.5f, 0.5f,
          modifier = Modifier.width(300.dp).height(200.dp),
          stepScale = 1f, bpmMin = 20f, bpmMax = 400f,
        )
      }
  ) as @Composable () -> Unit
  val fixedSizeNoteSpeedOnSurfacePreview: @Composable () -> Unit = composableLambdaInstance(
      -688385111, false,
      @Composable
      {
        Surface(content = fixedSizeNoteSpeed)
      }
  ) as @Composable () -> Unit
  val fillingNoteSpeed: @Composable () -> Unit = composableLambdaInstance(
      -1365474828, false,
      @Composable
      {
        // 30.5 bpm with step 0.25 goes through bpmString for display, and fillMaxSize takes
        // whatever bounds the parent gives.
        NoteSpeed(
          NoteDuration.Sixteenth, 30.5f, 0.25f,
          modifier = Modifier.fillMaxSize(),
          stepScale = 1f, bpmMin = 20f, bpmMax = 400f,
        )
      }
  ) as @Composable () -> Unit
  val fillingNoteSpeedInBoxPreview: @Composable () -> Unit = composableLambdaInstance(
      1133190227, false,
      @Composable
      {
        // The Box fixes the area at 400 x 150 dp, so fillMaxSize in the nested NoteSpeed resolves
        // to exactly that rather than the whole window.
        Box(Modifier.size(400.dp, 150.dp), Alignment.TopStart) {
          // fillingNoteSpeed is the Surface content, so the filling NoteSpeed sits on the surface
          // colour across the Box's area.
          Surface(content = fillingNoteSpeed)
        }
      }
  ) as @Composable () -> Unit
}
