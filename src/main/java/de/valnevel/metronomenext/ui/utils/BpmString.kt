/*
 * Formats a beats-per-minute value with just enough decimal places to show its step size, using
 * either a given locale or, inside Compose, the current configuration's first locale; both paths
 * share the digit-count helper.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.os.ConfigurationCompat
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/** Number of decimal places needed to show values on the given step grid (up to 8 checked). */
private fun getNumberOfFloatingPointDigits(beatsPerMinuteStep: Float): Int {
    val maxDigits = 8
    var tmp = beatsPerMinuteStep
    repeat(maxDigits) { i ->
        if (abs(round(tmp) - tmp) < 1e-5) return i
        tmp *= 10f
    }
    // A step that matches no whole number within eight scalings falls back to zero decimals.
    return 0
}

fun bpmString(beatsPerMinute: Float, beatsPerMinuteStep: Float, locale: Locale): String {
    val digits = getNumberOfFloatingPointDigits(beatsPerMinuteStep)
    return "%.${digits}f".format(locale, beatsPerMinute)
}

@Composable
fun bpmString(beatsPerMinute: Float, beatsPerMinuteStep: Float): String {
    // Keyed on the step, so the digit count is recomputed only when the step changes.
    val digits = remember(beatsPerMinuteStep) { getNumberOfFloatingPointDigits(beatsPerMinuteStep) }
    // Reading the composition local ties recomposition to configuration changes; index 0 is the
    // top-priority locale.
    val locale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0]
    val format = "%.${digits}f"
    return format.format(locale, beatsPerMinute)
}

@Preview(showSystemUi = true)
@Composable
private fun BpmStringTest() {
    MetronomeTheme {
        val bpmStep by remember { mutableFloatStateOf(0.1f) }
        val numberFormatLocale = Locale.GERMANY
        Column {
            Text("automatic locale: " + bpmString(120f, bpmStep))
            Text("explicit locale : " + bpmString(120f, bpmStep, locale = numberFormatLocale))
        }
    }
}
