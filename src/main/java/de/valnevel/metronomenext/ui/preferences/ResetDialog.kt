/*
 * Builds the confirmation dialog for resetting all settings from the shared MetronomeDialog. It
 * has yes and no buttons and a fixed prompt as its only content, and it keeps no state of its own.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.dialogs.MetronomeDialog

/** Asks before resetting all settings; onReset does the reset, "no" only closes the dialog. */
@Composable
fun ResetDialog(onReset: () -> Unit, navigateUp: () -> Unit) {
    MetronomeDialog(
        title = R.string.reset_all_settings,
        icon = R.drawable.ic_reset,
        confirmText = R.string.yes,
        negativeButtonText = R.string.no,
        onConfirm = onReset,
        onDismiss = navigateUp
    ) {
        Text(stringResource(R.string.reset_settings_prompt))
    }
}
