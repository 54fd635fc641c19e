/*
 * Shows the tap-in settings: a checkbox row for auto start and a text field for the tap count.
 * Both values live in saveable state seeded from initialTapInEffect. The text is parsed again on
 * every recomposition, and the parse result picks the message shown under the field. The same
 * result also disables the confirm button. Confirming builds the new effect from the parsed count,
 * so it can only happen while no message is shown.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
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
import de.valnevel.metronomenext.effects.TapInEffect

/**
 * Edits whether tapping in starts playback and after how many taps (at least 1). Confirming passes
 * a copy of initialTapInEffect, so the key stays.
 */
@Composable
fun TapInDialog(
    initialTapInEffect: TapInEffect,
    onSetTapInEffect: (TapInEffect) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier
) {
    val autoStart = rememberSaveable { mutableStateOf(initialTapInEffect.autoStart) }
    val text = rememberSaveable { mutableStateOf(initialTapInEffect.playAfterNTaps.toString()) }
    // Spaces around the number are ignored. " 4 " parses to 4, while "" or "4a" gives null.
    val taps = text.value.trim().toIntOrNull()
    // A null error means the entry is valid. Otherwise the chosen message lambda becomes
    // supportingText and also sets isError and confirmEnabled. For example, "0" parses to 0 and
    // picks greaterThanZeroText.
    val error = when {
        taps == null -> TapInDialogLambdas.noValidNumberText
        taps < 1 -> TapInDialogLambdas.greaterThanZeroText
        else -> null
    }

    MetronomeDialog(
        title = R.string.tap_in,
        modifier = modifier,
        icon = R.drawable.touch_triple_24px,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        onConfirm = { onSetTapInEffect(initialTapInEffect.copy(autoStart = autoStart.value, playAfterNTaps = taps!!)) },
        onDismiss = onClose,
        confirmEnabled = error == null
    ) {
        Row(
            modifier = Modifier
                .toggleable(
                    value = autoStart.value,
                    role = Role.Checkbox,
                    onValueChange = { autoStart.value = it })
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(checked = autoStart.value, onCheckedChange = null, modifier = Modifier.padding(8.dp))
            Text(stringResource(R.string.tap_in_auto_start))
        }
        TextField(
            value = text.value,
            onValueChange = { text.value = it },
            label = TapInDialogLambdas.playAfterTapsLabel,
            trailingIcon = { IconButton(onClick = { text.value = "" }, content = TapInDialogLambdas.clearIcon) },
            supportingText = error,
            isError = error != null,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
    }
}
