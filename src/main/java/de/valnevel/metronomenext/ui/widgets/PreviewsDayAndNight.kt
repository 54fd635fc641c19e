package de.valnevel.metronomenext.ui.widgets

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

/**
 * Previews a widget by day (light mode) and by night (dark mode).
 */
@Preview(name = "day")
@Preview(name = "night", uiMode = Configuration.UI_MODE_NIGHT_YES)
annotation class PreviewsDayAndNight
