/*
 * Shows the beat's note value next to the speed, in a full form with a SpeedWheel and a compact
 * form with a text button. Both format the bpm once through bpmString and hand that same text to
 * onBpmClicked, so the callback receives exactly what is on screen. The note value button is
 * shared by both and picks its glyph from the duration's base type.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.getBaseType
import de.valnevel.metronomenext.ui.utils.bpmString

/** Button with the glyph of the beat's note value. */
@Composable
private fun NoteDurationButton(noteDuration: NoteDuration, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        // Only the base type counts, so all durations with the same base type share a glyph. Any
        // base type other than eighth or sixteenth gets the quarter glyph.
        Icon(
            painterResource(
                when (noteDuration.getBaseType()) {
                    NoteDuration.Eighth -> R.drawable.ic_note_duration_eighth
                    NoteDuration.Sixteenth -> R.drawable.ic_note_duration_sixteenth
                    else -> R.drawable.ic_note_duration_quarter
                }
            ),
            contentDescription = stringResource(R.string.beat_note)
        )
    }
}

/**
 * The speed: the beat's note value and a speed wheel showing the bpm. Dragging the wheel or its
 * +/- buttons changes the speed by steps, tapping on the wheel taps the speed in.
 * @param onNoteDurationClicked Called when the note value is clicked.
 * @param onBpmClicked Called with the shown bpm text when it is clicked.
 * @param onChangeSteps Called with the number of bpm steps to add (negative to subtract).
 * @param onTapIn Called with the tapped bpm and the predicted time of the next tap
 *   (System.nanoTime).
 * @param stepScale Millimetres a drag on the wheel must cover for one step.
 * @param bpmMin Lowest bpm, which gives the longest interval between taps.
 * @param bpmMax Highest bpm, which gives the shortest interval between taps.
 */
@Composable
fun NoteSpeed(
    noteDuration: NoteDuration,
    bpm: Float,
    bpmStep: Float,
    modifier: Modifier = Modifier,
    onNoteDurationClicked: () -> Unit = {},
    onBpmClicked: (String) -> Unit = {},
    onChangeSteps: (Int) -> Unit = {},
    onTapIn: (bpm: Float, predictedNextTapNanos: Long) -> Unit = { _, _ -> },
    stepScale: Float,
    bpmMin: Float,
    bpmMax: Float,
) {
    val bpmText = bpmString(bpm, bpmStep)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The button keeps its own width, while weight(1f) gives the wheel all the rest of the
        // row.
        NoteDurationButton(noteDuration, onNoteDurationClicked)
        // stepScale becomes the wheel's millimetres per step. bpmMin and bpmMax go to the wheel,
        // and onTapIn is handed through unchanged.
        SpeedWheel(
            bpmText, bpmMin, bpmMax, Modifier.weight(1f),
            onSpeedClicked = { onBpmClicked(bpmText) },
            onTapIn = onTapIn,
            onChangeSteps = onChangeSteps,
            millimeterPerStep = stepScale
        )
    }
}

/** The beat's note value and the bpm on one line, each clickable. */
@Composable
fun NoteSpeedCompact(
    noteDuration: NoteDuration,
    bpm: Float,
    bpmStep: Float,
    modifier: Modifier = Modifier,
    onNoteDurationClicked: () -> Unit = {},
    onBpmClicked: (String) -> Unit = {},
) {
    val bpmText = bpmString(bpm, bpmStep)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        NoteDurationButton(noteDuration, onNoteDurationClicked)
        TextButton(onClick = { onBpmClicked(bpmText) }) {
            // The bpm string resource takes bpmText as its format argument, so the label and the
            // clicked text always agree.
            Text(stringResource(R.string.bpm, bpmText))
        }
    }
}
