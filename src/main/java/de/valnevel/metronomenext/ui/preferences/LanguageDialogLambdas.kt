/*
 * Holds composable lambdas for the language dialog: button and label text, an icon, and a preview
 * that calls the dialog without arguments.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import de.valnevel.metronomenext.R

/**
 * The RowScope receiver matches the content slot of Material buttons.
 */
val abortButtonText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.abort))
}

/**
 * The language string doubles as the icon's content description for accessibility.
 */
val languageIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.language_24px), stringResource(R.string.language))
}

val languageLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.language))
}

val languageDialogPreview: @Composable () -> Unit = {
    LanguageDialog()
}
