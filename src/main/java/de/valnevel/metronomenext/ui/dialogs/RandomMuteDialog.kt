/*
 * Edits a RandomMuteEffect through two fields: the chance in percent and the start cycle counted
 * from 1. The texts are parsed on every recomposition, each gets its own error, and confirm is
 * enabled only while both errors are null. On confirm the values are converted back to a fraction
 * and a 0-based cycle.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.ui.utils.toNiceString

/**
 * Edits the probability (in percent, 0 to 100) that a note is muted and the cycle (counted from 1)
 * at which muting starts. Confirming passes a copy of initialRandomMute, so the key stays.
 */
@Composable
fun RandomMuteDialog(
    initialRandomMute: RandomMuteEffect,
    onSetRandomMute: (RandomMuteEffect) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Stored as a fraction and shown in percent: 0.25 is shown as 25.
    val probabilityText = rememberSaveable {
        mutableStateOf((100f * initialRandomMute.muteProbability).toNiceString(2, null))
    }
    // startAtNthCycle counts from 0, the field from 1
    val startText = rememberSaveable { mutableStateOf((initialRandomMute.startAtNthCycle + 1).toString()) }
    val probability = stringToFloat(probabilityText.value)
    val start = startText.value.trim().toIntOrNull()
    // Both bounds are allowed, so 0 and 100 are valid.
    val probabilityError = when {
        probability == null -> R.string.no_valid_number
        probability < 0f -> R.string.value_must_not_be_below
        probability > 100f -> R.string.value_must_not_be_above
        else -> null
    }
    val startError = when {
        start == null -> R.string.no_valid_number
        start < 1 -> R.string.value_must_be_greater_than_zero
        else -> null
    }

    // Conversion back: e.g. 25 and 3 become muteProbability 0.25 and startAtNthCycle 2. The
    // non-null assertions hold because confirm is enabled only when both values parsed.
    MetronomeDialog(
        title = R.string.random_mute,
        modifier = modifier,
        icon = R.drawable.ic_random_mute,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = {
            onSetRandomMute(initialRandomMute.copy(muteProbability = probability!! / 100f, startAtNthCycle = start!! - 1))
        },
        onDismiss = onClose,
        confirmEnabled = probabilityError == null && startError == null
    ) {
        NumberField(
            probabilityText, R.string.mute_probability_percent, probabilityError,
            hint = when (probability) {
                0f -> R.string.no_notes_muted
                100f -> R.string.notes_always_muted
                else -> null
            }
        )
        Spacer(modifier = Modifier.height(8.dp))
        NumberField(startText, R.string.start_at_nth_cycle, startError, keyboardType = KeyboardType.Number)
    }
}
