/*
 * Shows a dialog with one number field for the tempo and passes the typed text to onSetBpm on
 * confirm.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import de.valnevel.metronomenext.R

/**
 * Lets the user type the tempo. Confirm hands the text on unparsed (the caller parses, limits and
 * rounds it) and is disabled while the text is no number.
 */
@Composable
fun BpmDialog(
    onSetBpm: (String) -> Unit,
    onClose: () -> Unit,
    initialBpm: String,
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the typed text across recreation, such as a rotation.
    val text = rememberSaveable { mutableStateOf(initialBpm) }
    // The same error drives the message under the field and the confirm button, so a refused text
    // can never be confirmed.
    val error = if (stringToFloat(text.value) == null) R.string.no_valid_number else null

    MetronomeDialog(
        title = R.string.speed,
        modifier = modifier,
        icon = R.drawable.ic_bpm,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = { onSetBpm(text.value) },
        onDismiss = onClose,
        confirmEnabled = error == null
    ) {
        NumberField(text, R.string.beats_per_minute, error)
    }
}
