/*
 * Shows a dialog for choosing the beat note length from sixteenth, eighth or quarter.
 * BeatDurationTypeDialog keeps the current pick in saveable state seeded from its argument and
 * puts three RadioButtonRow entries inside MetronomeDialog. Each row reports its pick through
 * onSetBeatDurationType, while onClose is reached only through the dialog's dismiss handler. A
 * preview renders the dialog inside the app theme.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * One selectable line made of a radio button, an icon and a label. The row and the radio button
 * both call the same onClick, so tapping anywhere on the row counts as a selection. The icon has
 * no content description because the label beside it already names the choice.
 */
@Composable
private fun RadioButtonRow(
    selected: Boolean, iconId: Int, text: String, onClick: () -> Unit, modifier: Modifier = Modifier)
{
    Row(
        modifier = modifier
            .clickable(onClick = onClick)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    )  {
        RadioButton(selected, onClick = onClick)
        // widthIn gives every icon at least 30dp of width, so icons narrower than that still leave
        // all three labels starting at the same horizontal position.
        Icon(
            imageVector = ImageVector.vectorResource(iconId),
            contentDescription = null,
            modifier = Modifier.widthIn(min = 30.dp))
        Text(
            text,
            modifier = modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

@Composable
fun BeatDurationTypeDialog(
    initialBeatDurationType: NoteDuration,
    modifier: Modifier = Modifier,
    onSetBeatDurationType: (NoteDuration) -> Unit = {},
    onClose: () -> Unit = {},
) {
    // Only the first composition reads initialBeatDurationType, so a later change to it does not
    // move the selection. rememberSaveable keeps the choice across activity recreation.
    val noteDuration = rememberSaveable { mutableStateOf(initialBeatDurationType) }
    // onClose is handed over as onDismiss, so dismissing the dialog is the only path here that
    // reaches it.
    MetronomeDialog(
        title = R.string.beat_note,
        modifier = modifier,
        negativeButtonText = R.string.abort,
        onDismiss = onClose,
        icon = R.drawable.ic_note_duration_quarter
    ) {
        // Each row sets the local state first so its radio button shows as selected, then reports
        // the choice. Picking a row never calls onClose, so the dialog stays open.
        RadioButtonRow(
            selected = noteDuration.value == NoteDuration.Sixteenth,
            iconId = R.drawable.ic_note_duration_sixteenth,
            text = stringResource(id = R.string.sixteenth),
            onClick = {
                noteDuration.value = NoteDuration.Sixteenth
                onSetBeatDurationType(NoteDuration.Sixteenth)
            })
        RadioButtonRow(
            selected = noteDuration.value == NoteDuration.Eighth,
            iconId = R.drawable.ic_note_duration_eighth,
            text = stringResource(id = R.string.eighth),
            onClick = {
                noteDuration.value = NoteDuration.Eighth
                onSetBeatDurationType(NoteDuration.Eighth)
            })
        RadioButtonRow(
            selected = noteDuration.value == NoteDuration.Quarter,
            iconId = R.drawable.ic_note_duration_quarter,
            text = stringResource(id = R.string.quarter),
            onClick = {
                noteDuration.value = NoteDuration.Quarter
                onSetBeatDurationType(NoteDuration.Quarter)
            })
    }
}


/**
 * The default callbacks do nothing, so in the preview a click only moves the selection. The
 * quarter row starts out selected.
 */
@Preview(showBackground = false)
@Composable
private fun NoteDurationTypeDialogPreview() {
    MetronomeTheme {
        BeatDurationTypeDialog(NoteDuration.Quarter)
    }
}
