/*
 * Shows a dialog with two text fields for the minimum and maximum speed. The typed texts live in
 * saveable state, and each recomposition parses them with stringToFloat and checks them with
 * rangeError. Confirm is enabled only when both checks return null, which is what lets onConfirm
 * force-unwrap the parsed values.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.dialogs.MetronomeDialog
import de.valnevel.metronomenext.ui.dialogs.stringToFloat
import de.valnevel.metronomenext.ui.utils.toNiceString

/**
 * The error text for a typed limit, or null if it is valid: it must be a positive number, and a
 * maximum must be higher than the given minimum.
 */
private fun rangeError(value: Float?, minimum: Float? = null): Int? = when {
    // Null is checked first, so the comparisons below always see a number.
    value == null -> R.string.no_valid_number
    // Zero fails too: a typed 0 gives positive_value_required.
    value <= 0f -> R.string.positive_value_required
    // Equal limits are rejected, so a minimum of 60 and a maximum of 60 gives this error. A null
    // minimum skips the check, and the maximum is then judged only on its own.
    minimum != null && value <= minimum -> R.string.maximum_must_be_higher_than_minimum
    else -> null
}

/** Edits the speed limits; confirm hands both to updateMinMax and is disabled while one is invalid. */
@Composable
fun RangeDialog(minimum: Float, maximum: Float, navigateUp: () -> Unit, updateMinMax: (Float, Float) -> Unit) {
    // The starting text is built once from the passed minimum. rememberSaveable keeps the edited
    // text across recreation, so a later change of the minimum argument does not replace what was
    // typed.
    val minimumText = rememberSaveable { mutableStateOf(minimum.toNiceString(4, null)) }
    val maximumText = rememberSaveable { mutableStateOf(maximum.toNiceString(4, null)) }
    val minimumValue = stringToFloat(minimumText.value)
    val maximumValue = stringToFloat(maximumText.value)
    // The minimum is checked alone, and the maximum against the parsed minimum. When the minimum
    // text is invalid, the maximum gets only the null and positive checks.
    val minimumError = rangeError(minimumValue)
    val maximumError = rangeError(maximumValue, minimumValue)

    // Because rangeError reports an error for null, confirmEnabled being true means both parsed
    // values are non-null when onConfirm runs.
    MetronomeDialog(
        title = R.string.speed_limits,
        icon = R.drawable.ic_minmax,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        confirmEnabled = minimumError == null && maximumError == null,
        onConfirm = { updateMinMax(minimumValue!!, maximumValue!!) },
        onDismiss = navigateUp
    ) {
        // Both fields come from one loop. Each triple's error id sets the field's error state and
        // provides its supporting text, and a valid field has no supporting text.
        listOf(
            Triple(minimumText, R.string.minimum_speed, minimumError),
            Triple(maximumText, R.string.maximum_speed, maximumError)
        ).forEach { (text, label, error) ->
            TextField(
                value = text.value,
                onValueChange = { text.value = it },
                label = { Text(stringResource(label)) },
                isError = error != null,
                supportingText = error?.let { { Text(stringResource(it)) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                singleLine = true
            )
            // The spacer follows every field, including the last one.
            Spacer(modifier = Modifier.height(8.dp))
        }
    }
}
