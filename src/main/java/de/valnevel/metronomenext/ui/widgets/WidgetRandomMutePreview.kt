/*
 * Design-tool preview that constructs a WidgetRandomMute from arguments 12L and 0L inside
 * MetronomeTheme.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Preview
@Composable
private fun WidgetRandomMutePreview() {
    MetronomeTheme {
        WidgetRandomMute(12L, 0L)
    }
}
