package de.valnevel.metronomenext.ui.utils

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import androidx.core.os.ConfigurationCompat

import java.util.Locale

/**
 * Rounds to maxDigits decimals, then drops trailing zeros of the decimals and a leftover dot or
 * comma separator, e.g. 2.5f gives "2.5" and 3f gives "3". Without decimals nothing is dropped.
 */
fun Float.toNiceString(maxDigits: Int = 4, locale: Locale?) =
    String.format(locale, "%." + maxDigits + "f", this).trimDecimalZeros(maxDigits)

/**
 * Like toNiceString but always shows a sign, e.g. "+2.5".
 */
fun Float.toNiceSignedString(maxDigits: Int = 4, locale: Locale?) =
    String.format(locale, "%+." + maxDigits + "f", this).trimDecimalZeros(maxDigits)

/** Drops trailing zeros of the decimals and a leftover separator; without decimals nothing. */
private fun String.trimDecimalZeros(maxDigits: Int) =
    if (maxDigits > 0) trimEnd('0').trimEnd('.', ',') else this

/**
 * Uses the first locale of the current configuration.
 */
@Composable
fun Float.toNiceString(maxDigits: Int = 4) =
    toNiceString(maxDigits, ConfigurationCompat.getLocales(LocalConfiguration.current).get(0))

@Composable
fun Float.toNiceSignedString(maxDigits: Int = 4) =
    toNiceSignedString(maxDigits, ConfigurationCompat.getLocales(LocalConfiguration.current).get(0))
