/*
 * Builds minimal 16 bit PCM WAV files in memory and checks that readWave returns their sample rate
 * and samples. The samples come back as floats scaled to -1..1, with stereo mixed down to mono.
 * Also loads a built-in sound and a generated sine through get(context).
 */
package de.valnevel.metronomenext.sounds

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(AndroidJUnit4::class)
class ReadWaveTest {
    /**
     * frames holds interleaved 16 bit samples, so for stereo its size is twice the number of
     * frames.
     */
    private fun wav(rate: Int, channels: Int, frames: ShortArray): File {
        val data = ByteBuffer.allocate(frames.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        frames.forEach { data.putShort(it) }
        val b = ByteBuffer.allocate(44 + frames.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size is the file length less 8: 36 header bytes after it plus the data.
        b.put("RIFF".toByteArray()).putInt(36 + frames.size * 2).put("WAVEfmt ".toByteArray())
        // A 16-byte fmt chunk with format 1 (PCM); byte rate = rate × 2 bytes × channels.
        b.putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * 2 * channels)
        // Block align is 2 × channels bytes at 16 bits per sample, followed by the data chunk and
        // its byte length.
        b.putShort((2 * channels).toShort()).putShort(16).put("data".toByteArray()).putInt(frames.size * 2)
        b.put(data.array())
        return File.createTempFile("test", ".wav").apply { writeBytes(b.array()) }
    }

    @Test
    fun aWrittenWaveReadsBackWithItsRateAndMonoSamples() {
        val mono = readWave(wav(44100, 1, shortArrayOf(0, 16384, -32768)))
        assertEquals(44100, mono.sampleRate)
        // Samples scale by 1 / 32768: 16384 becomes 0.5 and -32768 becomes -1.
        assertArrayEquals(floatArrayOf(0f, 0.5f, -1f), mono.samples, 1e-6f)
        // stereo frames are averaged
        val stereo = readWave(wav(48000, 2, shortArrayOf(16384, 0, -16384, -16384)))
        // (16384 + 0) / 2 and (-16384 - 16384) / 2, scaled, give 0.25 and -0.5.
        assertArrayEquals(floatArrayOf(0.25f, -0.5f), stereo.samples, 1e-6f)
        assertThrows(IOException::class.java) {
            // Text without a RIFF header must throw IOException rather than give empty audio.
            readWave(File.createTempFile("test", ".wav").apply { writeText("no wave") })
        }
    }

    @Test
    fun builtInSoundsAndSinesLoadWithTheirRate() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val snare = SoundBuiltIn(SoundRecord.Snare, 0.5f, 10L).get(context)
        assertEquals(48000, snare.sampleRate)
        // The 0.5 passed in bounds every loaded sample to -0.5..0.5.
        assertEquals(true, snare.samples.isNotEmpty() && snare.samples.all { it in -0.5f..0.5f })
        val sine = SoundSine(1000f, 0.1f, 0L).get(context)
        // 4800 samples for 0.1 s means 48000 samples per second.
        assertEquals(4800, sine.samples.size)
        // zero crossings of 1 kHz over 0.1 s: two per period
        val crossings = sine.samples.toList().zipWithNext().count { (x, y) -> x < 0f && y >= 0f }
        assertEquals(100f, crossings.toFloat(), 2f)
    }
}
