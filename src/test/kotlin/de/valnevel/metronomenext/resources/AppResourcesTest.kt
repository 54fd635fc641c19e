/*
 * Resolves one resource of each kind through the application context's Resources. It checks that
 * the generated R ids point at the expected names and contents.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The resource apk that the build links holds R.java's ids with their resources. */
@RunWith(AndroidJUnit4::class)
class AppResourcesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun everyResourceTypeResolvesUnderItsGivenId() {
        val res = context.resources
        // The string id is compared as an exact value, not only resolved.
        assertEquals(0x7f0f0024, R.string.app_name)
        // getResourceName gives package:type/name; only the part after the colon is compared, so
        // the package name plays no part.
        assertEquals("string/app_name", res.getResourceName(R.string.app_name).substringAfter(':'))
        assertTrue(res.getQuantityString(R.plurals.items_deleted, 2, 2).contains("2"))
        assertNotNull(res.getDrawable(R.drawable.play_arrow_24px, null))
        // Opaque black as an ARGB Int.
        assertEquals(0xFF000000.toInt(), res.getColor(R.color.black, null))
        // A WAV file starts with the RIFF tag, so its first byte must be 'R'.
        res.openRawResource(R.raw.snare48_wav).use { assertEquals('R'.code, it.read()) }
        assertEquals("xml/file_paths", res.getResourceName(R.xml.file_paths).substringAfter(':'))
        assertEquals("mipmap/ic_launcher", res.getResourceName(R.mipmap.ic_launcher).substringAfter(':'))
    }
}
