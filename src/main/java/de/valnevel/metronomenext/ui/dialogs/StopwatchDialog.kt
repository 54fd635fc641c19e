/*
 * Edits a StopwatchEffect in a dialog. Four local states are seeded from initialEffect, changed by
 * three checkbox rows and a slider, and only handed back when confirm builds a copy of the effect
 * for onConfirmed. Dismissing discards every edit. The slider is shown only while time counting is
 * on, but its value is kept and still confirmed while hidden.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlin.math.roundToInt

@Composable
fun StopwatchEffectDialog(
    initialEffect: StopwatchEffect,
    onConfirmed: (StopwatchEffect) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on initialEffect, so passing a different effect resets all four states, while
    // recompositions with the same effect keep the user's edits.
    val countTime = remember(initialEffect) { mutableStateOf(initialEffect.countTime) }
    val timePeriodMillis = remember(initialEffect) { mutableIntStateOf(initialEffect.timePeriodMillis) }
    val countBeats = remember(initialEffect) { mutableStateOf(initialEffect.countBeats) }
    val countNoteLines = remember(initialEffect) { mutableStateOf(initialEffect.countNoteLines) }


    // The copy call passes its four values by position, so they land in the effect's first four
    // constructor parameters in this order; key and any later fields carry over from
    // initialEffect.
    MetronomeDialog(
        title = R.string.stopwatch,
        modifier = modifier,
        icon = R.drawable.timer_24px,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = {
            onConfirmed(initialEffect.copy(countTime.value, timePeriodMillis.intValue, countBeats.value, countNoteLines.value))
        }, onDismiss = onDismiss
    ) {
        // The whole row is toggleable, so tapping the label flips the flag too.
        Row(
            modifier = Modifier
                .toggleable(
                    value = countTime.value,
                    role = Role.Checkbox,
                    onValueChange = { countTime.value = it })
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With onCheckedChange null the checkbox only displays the state, and clicks are
            // handled by the row's toggleable.
            Checkbox(
                checked = countTime.value,
                onCheckedChange = null,
                modifier = Modifier.padding(8.dp)
            )
            Text(
                text = stringResource(R.string.take_time)
            )
        }
        // Hiding the slider does not reset timePeriodMillis.
        AnimatedVisibility(visible = countTime.value) {
            Column {
                // The slider works in seconds while state holds milliseconds. A range of 0.1 to 1
                // with 8 steps gives 10 stops 0.1 s apart; for example, 0.3 becomes 300 ms, and
                // roundToInt absorbs float error in the multiplication.
                Slider(
                    value = timePeriodMillis.intValue * 0.001f,
                    onValueChange = {timePeriodMillis.intValue = (it * 1000).roundToInt()},
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                    valueRange = 0.1f..1f,
                    steps = 8,
                )
                // Converts back to seconds for display, so 300 ms is passed to the format string
                // as 0.3.
                Text(
                    text = stringResource(R.string.time_interval_seconds, timePeriodMillis.intValue / 1000f),
                    modifier = Modifier.padding(start = 4.dp, end = 4.dp, bottom = 12.dp),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }

        // Same row pattern as the time toggle, driving countNoteLines.
        Row(
            modifier = Modifier
                .toggleable(
                    value = countNoteLines.value,
                    role = Role.Checkbox,
                    onValueChange = { countNoteLines.value = it })
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = countNoteLines.value,
                onCheckedChange = null,
                modifier = Modifier.padding(8.dp)
            )
            Text(
                text = stringResource(R.string.count_note_lines)
            )
        }

        // Same row pattern again, driving countBeats.
        Row(
            modifier = Modifier
                .toggleable(
                    value = countBeats.value,
                    role = Role.Checkbox,
                    onValueChange = { countBeats.value = it })
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = countBeats.value,
                onCheckedChange = null,
                modifier = Modifier.padding(8.dp)
            )
            Text(
                text = stringResource(R.string.count_beats)
            )
        }

    }
}

/**
 * Renders the dialog with every option on and a 1000 ms interval, which is the slider's top stop,
 * using no-op callbacks.
 */
@MetronomePreview
@Composable
private fun StopwatchEffectDialogPreview()
{
    MetronomeTheme {
        Surface {
            StopwatchEffectDialog(
                initialEffect = StopwatchEffect(true, 1000, true, true, key = 0L),
                onConfirmed = {},
                onDismiss = {}
            )
        }
    }
}
