/*
 * Wraps Material 3's AlertDialog with a title, icon and button texts given as resource ids. The
 * caller provides the content as a column, and the frame makes it scroll, so callers need no
 * scroll of their own. Both the dismiss button and a dismiss request (back, or a tap outside when
 * allowed) call onDismiss.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.window.DialogProperties

/**
 * Dialog frame shared by the app's dialogs: icon, title, content, and a dismiss button plus an
 * optional confirm button. The confirm button is shown only if confirmText is given; it calls
 * onConfirm and is clickable only while confirmEnabled. dismissOnClickOutside false keeps the
 * dialog open on a tap outside it, e.g. when a drag on a slider leaves the dialog.
 */
@Composable
fun MetronomeDialog(
    title: Int,
    modifier: Modifier = Modifier,
    icon: Int,
    confirmText: Int? = null,
    negativeButtonText: Int,
    dismissOnClickOutside: Boolean = true,
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit,
    confirmEnabled: Boolean = true,
    content: @Composable ColumnScope.() -> Unit
) {
    // Neither button closes the dialog by itself; the callers' onConfirm and onDismiss must remove
    // it from composition.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirmText != null) {
                // When confirmText is null the confirm slot stays empty and onConfirm is never
                // called.
                TextButton(onClick = onConfirm, enabled = confirmEnabled) {
                    Text(stringResource(confirmText))
                }
            }
        },
        modifier = modifier,
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(negativeButtonText))
            }
        },
        icon = { Icon(ImageVector.vectorResource(icon), contentDescription = null) },
        title = { Text(stringResource(title)) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), content = content) },
        properties = DialogProperties(dismissOnClickOutside = dismissOnClickOutside)
    )
}
