/*
 * Shows a dialog for editing a sine sound's frequency and duration as free text, checking each
 * text against fixed limits and reporting the note type with the parsed values on confirm. The two
 * texts live in saveable state, and a derived validation state per field recomputes whenever its
 * text changes. The confirm button, each field's error flag and its supporting message all come
 * from those validation results, so confirming is only possible once both texts parse and lie in
 * range.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.ui.components.AppendSuffix
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.utils.toNiceString

/**
 * Frequency bounds in hertz; both ends are inclusive, widened slightly by frequencyTolerance.
 */
private const val frequencyMin = 20.0f
private const val frequencyMax = 20000.0f
// Tolerance when checking the entered frequency against its limits.
private const val frequencyTolerance = 1e-6f
/**
 * Upper duration bound; the lower bound of zero is passed directly where the duration is
 * validated.
 */
private const val durationMaxInSeconds = 2.0f
// Tolerance when checking the entered duration against its limits.
private const val durationToleranceInSeconds = 1e-6f

internal fun stringToFloat(s: String): Float? {
    // Commas become dots so that decimals typed with a comma parse too, and trimming accepts
    // surrounding spaces. "2,5" parses to 2.5, while "1,000.5" becomes "1.000.5" and gives null,
    // as does "NaN".
    val modified = s.replace(",", ".").trim()
    return modified.toFloatOrNull()?.takeUnless { it.isNaN() }
}

/**
 * Checks in a fixed order: an unparseable text is NoNumber, then the lower bound, then the upper
 * one. With the frequency limits, "15" gives TooLow, "20000" gives Valid, "25000" gives TooHigh
 * and "" gives NoNumber.
 */
private fun verifyFloat(value: String, min: Float, max: Float, tolerance: Float) : FloatValueValidation {

    val v = stringToFloat(value)
    if (v != null) {
        if (v < min - tolerance)
            return FloatValueValidation.TooLow
        else if (v > max + tolerance)
            return FloatValueValidation.TooHigh
    } else {
        return FloatValueValidation.NoNumber
    }
    return FloatValueValidation.Valid
}

/** Dialog for entering sine sound settings.
 * @param noteType Type of sound note (also id), which is returned when changing with values.
 * @param initialFrequency Frequency to show initially.
 * @param initialDurationInSeconds Duration to show initially in seconds.
 * @param modifier Modifier.
 * @param onDismiss Callback when dialog is dismissed.
 * @param onValueChanged Callback when new values are set.
 */
@Composable
fun SineSoundDialog(
    noteType: NoteType,
    initialFrequency: Float,
    initialDurationInSeconds: Float,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
    onValueChanged: (noteType: NoteType, frequency: Float, durationInSeconds: Float) -> Unit = { _, _, _ -> }
) {

    // Takes the first configured locale, used only to format the initial values into text.
    val locale = ConfigurationCompat.getLocales(LocalConfiguration.current).get(0)
    // This style is reused for both suffixes, the seconds one included.
    val hertzSuffixStyle = MaterialTheme.typography.bodySmall.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)

    // rememberSaveable keeps the typed text across configuration changes. The initial values are
    // read only on first composition, so later changes to initialFrequency do not reset the field.
    val frequencyText = rememberSaveable {
        mutableStateOf(initialFrequency.toNiceString(2, locale))
    }

    val durationText = rememberSaveable {
        mutableStateOf(initialDurationInSeconds.toNiceString(2, locale))
    }

    // derivedStateOf reruns verifyFloat only when the text state changes. The remember wrapper
    // keeps the same derived state across recompositions.
    val frequencyValueValidation = remember {
        derivedStateOf {
            verifyFloat(frequencyText.value, frequencyMin, frequencyMax, frequencyTolerance)
        }
    }
    val durationValueValidation = remember {
        derivedStateOf {
            verifyFloat(durationText.value, 0f, durationMaxInSeconds, durationToleranceInSeconds)
        }
    }

    // Confirming needs both fields Valid; any error in either field disables the button.
    val confirmEnabled = frequencyValueValidation.value == FloatValueValidation.Valid
            && durationValueValidation.value == FloatValueValidation.Valid

    // On confirm the texts are parsed again rather than reused from validation. noteType is handed
    // back unchanged, so the caller can tell which note the values belong to.
    MetronomeDialog(
        title = R.string.sine,
        modifier = modifier,
        icon = R.drawable.sine_24px,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        confirmEnabled = confirmEnabled,
        onConfirm = {
            // fall back to the initial values if the text is no number
            val frequency = stringToFloat(frequencyText.value) ?: initialFrequency
            val duration = stringToFloat(durationText.value) ?: initialDurationInSeconds
            onValueChanged(noteType, frequency, duration)
        },
        onDismiss = onDismiss
    ) {
        // The state holds only the raw number text; the hertz suffix is passed as a visual
        // transformation, not stored in frequencyText.
        TextField(
            value = frequencyText.value,
            visualTransformation = AppendSuffix(stringResource(id = R.string.hertz, ""), hertzSuffixStyle),
            onValueChange = { frequencyText.value = it },
            label = { Text(stringResource(id = R.string.frequency)) },
            trailingIcon = {
                IconButton(onClick = { frequencyText.value = "" }) {
                    // Clearing empties the text, which validates as NoNumber and puts the field
                    // into its error state.
                    Icon(Icons.Filled.Clear, stringResource(id = R.string.clear_text))
                }
            },
            isError = frequencyValueValidation.value != FloatValueValidation.Valid,
            supportingText = when (frequencyValueValidation.value) {
                FloatValueValidation.Valid -> null
                FloatValueValidation.TooLow -> {
                    { Text(stringResource(id = R.string.value_must_not_be_below, frequencyMin)) }
                }
                FloatValueValidation.TooHigh -> {
                    { Text(stringResource(id = R.string.value_must_not_be_above, frequencyMax)) }
                }
                FloatValueValidation.NoNumber -> {
                    { Text(stringResource(id = R.string.no_valid_number)) }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            singleLine = true
        )
        // Vertical gap between the two input fields.
        Spacer(modifier = Modifier.height(16.dp))
        // Mirrors the frequency field, but checks against the duration limits of zero to
        // durationMaxInSeconds.
        TextField(
            value = durationText.value,
            visualTransformation = AppendSuffix(stringResource(id = R.string.seconds, ""), hertzSuffixStyle),
            onValueChange = { durationText.value = it },
            label = { Text(stringResource(id = R.string.duration)) },
            trailingIcon = {
                IconButton(onClick = { durationText.value = "" }) {
                    Icon(Icons.Filled.Clear, stringResource(id = R.string.clear_text))
                }
            },
            isError = durationValueValidation.value != FloatValueValidation.Valid,
            supportingText = when (durationValueValidation.value) {
                FloatValueValidation.Valid -> null
                // The lower duration limit is the literal zero used in durationValueValidation,
                // not a named constant.
                FloatValueValidation.TooLow -> {
                    { Text(stringResource(id = R.string.value_must_not_be_below, 0f)) }
                }
                FloatValueValidation.TooHigh -> {
                    { Text(stringResource(id = R.string.value_must_not_be_above, durationMaxInSeconds)) }
                }
                FloatValueValidation.NoNumber -> {
                    { Text(stringResource(id = R.string.no_valid_number)) }
                }
            },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done),
            singleLine = true
        )
    }
}

/**
 * Preview only; its callbacks keep their empty defaults.
 */
@Preview("SineSoundDialog", device = Devices.PIXEL_4)
@Composable
private fun SineSoundDialogPreview() {
    MetronomeTheme {
        // The initial duration of 5.0 seconds exceeds the 2 second maximum. The preview therefore
        // renders the duration field as TooHigh with the confirm button disabled, while the 2000
        // Hz frequency is Valid.
        SineSoundDialog(
            noteType = NoteType.HiHat,
            initialFrequency =  2000.0f,
            initialDurationInSeconds = 5.0f,
            modifier = Modifier.padding(10.dp)
        )
    }
}
