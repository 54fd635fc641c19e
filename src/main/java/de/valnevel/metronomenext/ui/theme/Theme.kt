/*
 * Chooses the Material 3 colour scheme and wraps the content in MaterialTheme. The choices are
 * tried in order. Dynamic system colours are used when allowed and supported. Otherwise the fixed
 * dark or light scheme is used. Last, black night turns background and surface black on whichever
 * dark scheme was chosen.
 */
package de.valnevel.metronomenext.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Only primary, secondary and tertiary are set; every other colour keeps the lightColorScheme
 * default.
 */
private val LightColorScheme = lightColorScheme(
    primary = Color(0xFF3F5AA9),
    secondary = Color(0xFF585E71),
    tertiary = Color(0xFF735471)
)

/**
 * The dark scheme overrides the same three colours as the light one.
 */
private val DarkColorScheme = darkColorScheme(
    primary = Color(0xFFB3C5FF),
    secondary = Color(0xFFC0C6DC),
    tertiary = Color(0xFFE2BBDC)
)

/**
 * The app's Material 3 theme. Dynamic colour needs API 31 or higher; below that the colour
 * schemes above are used. Black night only applies in dark mode and makes background and surface
 * black.
 */
@Composable
fun MetronomeTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    dynamicColor: Boolean = true,
    blackNightEnabled: Boolean = false,
    content: @Composable () -> Unit
) {
    // With dynamicColor false the SDK version is never checked, and the fixed schemes are used on
    // every version.
    val colorScheme = when {
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            // The dynamic schemes are derived from the system colours through this context.
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        darkTheme -> DarkColorScheme
        else -> LightColorScheme
    }

    // Only background and surface are replaced, and every other colour keeps the chosen scheme's
    // value.
    MaterialTheme(
        colorScheme = if (darkTheme && blackNightEnabled)
            colorScheme.copy(background = Color.Black, surface = Color.Black)
        else colorScheme,
        content = content
    )
}
