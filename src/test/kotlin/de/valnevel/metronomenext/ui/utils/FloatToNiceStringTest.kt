/*
 * Checks locale-fixed formatting: trailing decimal zeros are dropped, and the signed variant adds
 * a plus sign.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class FloatToNiceStringTest {
    @Test
    fun dropsOnlyTheTrailingZerosOfTheDecimals() {
        assertEquals("2.5", 2.5f.toNiceString(4, Locale.US))
        assertEquals("10", 10f.toNiceString(0, Locale.US))
        assertEquals("+100", 100f.toNiceSignedString(0, Locale.US))
    }
}
