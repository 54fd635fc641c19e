package de.valnevel.metronomenext.ui.widgets

import androidx.compose.runtime.Composable

import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * Wraps preview content in MetronomeTheme so theme values resolve.
 */
@Composable
private fun WidgetModifyBpmPreview() {
    MetronomeTheme {

    }
}
