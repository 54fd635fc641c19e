/*
 * Binds a single-line Material 3 TextField directly to a caller's MutableState, so every keystroke
 * is stored and the caller validates the text on the next recomposition.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

/**
 * One-line text field for a number of the dialogs. error is the id of the message shown below the
 * field while its value is refused, else null; hint is shown there while the value is valid.
 */
@Composable
internal fun NumberField(
    text: MutableState<String>,
    label: Int,
    error: Int?,
    modifier: Modifier = Modifier,
    hint: Int? = null,
    suffix: (@Composable () -> Unit)? = null,
    keyboardType: KeyboardType = KeyboardType.Decimal
) {
    // The error message wins over the hint, and with neither the supporting slot is left empty;
    // the field is marked as an error exactly while an error id is given.
    TextField(
        value = text.value,
        onValueChange = { text.value = it },
        modifier = modifier,
        label = { Text(stringResource(label)) },
        suffix = suffix,
        supportingText = (error ?: hint)?.let { { Text(stringResource(it)) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true
    )
}
