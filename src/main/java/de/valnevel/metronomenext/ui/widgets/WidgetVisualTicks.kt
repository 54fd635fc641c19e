package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Preview(showBackground = true)
@Composable
private fun WidgetVisualTicksPreview() {
    // Wrapped in MetronomeTheme so the preview renders with the app theme.
    MetronomeTheme {
        Text("Visual ticks")
    }
}
