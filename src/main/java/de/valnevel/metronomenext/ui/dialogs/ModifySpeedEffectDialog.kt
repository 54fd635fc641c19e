/*
 * Edits a ModifySpeedEffect in a dialog with three number fields and a checkbox. Each field keeps
 * its raw text; on every recomposition the texts are parsed, each value gets its own error, and
 * confirm is enabled only while all three errors are null. Step and limit must lie on the grid of
 * beatsPerMinuteStep, which isMultipleOf checks with a tolerance of 0.001 steps. The checkbox row
 * toggles as one target.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.ui.utils.toNiceString
import kotlin.math.abs
import kotlin.math.roundToLong

/** True if value is a whole multiple of step, up to float noise. */
private fun isMultipleOf(value: Float, step: Float) = abs(value / step - (value / step).roundToLong()) < 0.001f

/**
 * Edits a speed ramp: change the tempo by a signed step every n cycles (n >= 1) up or down to a
 * limit within the global limits, and optionally stop playback there. Step and limit must be
 * multiples of the global beatsPerMinuteStep. Confirming passes a copy of
 * initialModifiedSpeedEffect, so the key stays.
 */
@Composable
fun ModifySpeedEffectDialog(
    initialModifiedSpeedEffect: ModifySpeedEffect,
    limits: MetronomeData.BeatsPerMinuteLimits,
    beatsPerMinuteStep: Float,
    onSetSpeedEffect: (ModifySpeedEffect) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    // All four states are saveable, so typed but unconfirmed input survives recreation; they are
    // filled only once, from the initial effect.
    val stepText = rememberSaveable { mutableStateOf(initialModifiedSpeedEffect.bpmStep.toNiceString(4, null)) }
    val cyclesText = rememberSaveable { mutableStateOf(initialModifiedSpeedEffect.changeSpeedEveryNthCycle.toString()) }
    val limitText = rememberSaveable { mutableStateOf(initialModifiedSpeedEffect.limit.toNiceString(4, null)) }
    val stopAtLimit = rememberSaveable { mutableStateOf(initialModifiedSpeedEffect.stopPlaybackAtLimit) }
    val step = stringToFloat(stepText.value)
    // Cycles are parsed as a plain Int after trimming, so "2.5" counts as no number here.
    val cycles = cyclesText.value.trim().toIntOrNull()
    val limit = stringToFloat(limitText.value)
    val stepError = when {
        step == null -> R.string.no_valid_number
        // A step of 0 passes both checks. With a grid of 0.5, a step of -1.5 is -3 steps and
        // passes, while 0.3 is 0.6 steps and is refused.
        !isMultipleOf(step, beatsPerMinuteStep) -> R.string.bpm_step_is_no_multiple
        else -> null
    }
    val cyclesError = when {
        cycles == null -> R.string.no_valid_number
        cycles < 1 -> R.string.value_must_be_greater_than_zero
        else -> null
    }
    val limitError = when {
        limit == null -> R.string.no_valid_number
        // The range is checked before the grid, so a limit out of range shows that message even if
        // it is also off the grid; both bounds are inclusive.
        limit < limits.min || limit > limits.max -> R.string.limit_exceeds_global_settings
        !isMultipleOf(limit, beatsPerMinuteStep) -> R.string.bpm_step_is_no_multiple
        else -> null
    }

    // The non-null assertions hold because confirm is enabled only when all three errors are null,
    // and each error is null only for a parsed value.
    MetronomeDialog(
        title = R.string.modify_bpm,
        modifier = modifier,
        icon = R.drawable.ic_ramp,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = {
            onSetSpeedEffect(initialModifiedSpeedEffect.copy(
                changeSpeedEveryNthCycle = cycles!!,
                bpmStep = step!!,
                limit = limit!!,
                stopPlaybackAtLimit = stopAtLimit.value
            ))
        },
        onDismiss = onClose,
        confirmEnabled = stepError == null && cyclesError == null && limitError == null
    ) {
        // Three fields and a checkbox do not fit a small or landscape screen without scrolling
        // (MetronomeDialog's content column scrolls, so this one must not scroll too)
        Column {
            // Text keyboard, since the number keyboards have no minus sign for a decreasing step
            NumberField(stepText, R.string.change_by, stepError, keyboardType = KeyboardType.Text)
            Spacer(modifier = Modifier.height(8.dp))
            // The Number keyboard offers digits only, which fits a whole count of cycles.
            NumberField(
                cyclesText, R.string.every, cyclesError,
                suffix = { Text(stringResource(R.string.cycles)) },
                keyboardType = KeyboardType.Number
            )
            Spacer(modifier = Modifier.height(8.dp))
            // The limit uses the default Decimal keyboard.
            NumberField(limitText, R.string.stop_at_bpm, limitError)
            // The whole row is toggleable with the checkbox role; the Checkbox has no handler of
            // its own, so a tap anywhere in the row toggles once and accessibility services treat
            // the row as one checkbox.
            Row(
                modifier = Modifier
                    .toggleable(
                        value = stopAtLimit.value,
                        role = Role.Checkbox,
                        onValueChange = { stopAtLimit.value = it })
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(checked = stopAtLimit.value, onCheckedChange = null, modifier = Modifier.padding(8.dp))
                Text(stringResource(R.string.stop_playback_at_limit))
            }
        }
    }
}
