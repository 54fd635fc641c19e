/*
 * Declares an IDE preview entry point wrapped in the app's MetronomeTheme.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Preview
@Composable
private fun WidgetAddEffectPreview() {
    MetronomeTheme {
    }
}
