package de.valnevel.metronomenext.ui.dialogs

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

/**
 * Previews a dialog in light and in dark mode.
 */
@Preview(name = "light")
@Preview(name = "dark", uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class MetronomePreview
