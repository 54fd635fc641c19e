/*
 * Shows a dialog where the user edits how many cycles playback runs before it stops, starting from
 * the given effect's value. The field text is saveable state keyed to the initial effect. Two
 * flags derived from it choose the error message and error styling, and decide whether confirm is
 * enabled. Confirming parses the text into a copy of the effect passed to onConfirmed, while
 * dismissing only calls onDismiss. Focus moves to the field after the first frame.
 */
package de.valnevel.metronomenext.ui.dialogs

import android.content.res.Configuration
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.android.awaitFrame

@Composable
fun StopPlaybackEffectDialog(
    initialEffect: StopPlaybackEffect,
    onConfirmed: (StopPlaybackEffect) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on initialEffect, so passing a different effect resets the text to that effect's
    // count, for example 4L gives "4". rememberSaveable keeps the user's edits across
    // configuration changes.
    var text by rememberSaveable(initialEffect) {
        mutableStateOf(initialEffect.stopAfterNCycles.toString())
    }

    // False for text that is not a number, so only the "number required" message shows in that
    // case. Keyed like the text, so both checks read the text state now shown.
    val isZeroOrLess = remember(initialEffect) {
        // "0" or "-3" give true, while "abc" or "" give false because they fail to parse.
        derivedStateOf { text.toIntOrNull()?.let { it <= 0 } ?: false }
    }
    // Empty text, as left by the clear button, also counts as not a number.
    val isNotANumber = remember(initialEffect) { derivedStateOf { text.toIntOrNull() == null } }

    // Remembered once and attached to the text field below, so the launched effect can focus that
    // field.
    val focusRequester = remember {
        FocusRequester()
    }
    // Keyed on a requester that stays the same instance, so focus is requested once when the
    // dialog enters composition.
    LaunchedEffect(focusRequester) {
        // wait until the text field is laid out before requesting focus
        awaitFrame()
        focusRequester.requestFocus()
    }

    // Confirm is enabled only for text that parses as an Int above zero, for example "8".
    // onConfirm turns that into 8L and leaves the effect's other fields unchanged.
    MetronomeDialog(
        title = R.string.stop_playback,
        icon = R.drawable.ic_stop,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = {
            onConfirmed(initialEffect.copy(stopAfterNCycles = text.toLong()))
         },
        onDismiss = onDismiss,
        confirmEnabled = !isNotANumber.value && !isZeroOrLess.value,
        modifier = modifier
    ) {
        TextField(
            value = text,
            onValueChange = { text = it },
            label = { Text(stringResource(R.string.cycles_until_stop)) },
            supportingText = when {
                // Checked first, so text that is not a number shows only the number-required
                // message.
                isNotANumber.value -> {
                    { Text(stringResource(R.string.no_valid_number)) }
                }
                isZeroOrLess.value -> {
                    { Text(stringResource(R.string.value_must_be_greater_than_zero)) }
                }
                else -> null
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done
            ),
            isError = isNotANumber.value || isZeroOrLess.value,
            trailingIcon = {
                IconButton(
                    onClick = { text = "" }) {
                    // Clearing sets the text to empty, which turns on the error state and disables
                    // confirm until a number is typed.
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            },
            singleLine = true,
            modifier = Modifier
                .focusRequester(focusRequester),
        )
    }
}

@Preview
@Preview("dark theme", uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
private fun StopPlaybackEffectDialogPreview() {
    // Renders the dialog in the default and dark themes with a count of 4.
    MetronomeTheme {
        val effect = StopPlaybackEffect(
            stopAfterNCycles = 4L,
            isActivated = false,
            key = 0L
        )
        StopPlaybackEffectDialog(
            initialEffect = effect,
            onConfirmed = {},
            onDismiss = {})
    }
}
