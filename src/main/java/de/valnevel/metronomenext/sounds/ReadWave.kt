/*
 * Converts between WAV data and Sound.Samples. Reading parses the bytes of a raw resource or a
 * file into one float channel, and writing produces a 16 bit mono PCM file. parseWave walks the
 * RIFF chunks, takes the format from "fmt " and decodes the first "data" chunk, with sample doing
 * the per-format conversion to about -1..1.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads a WAV raw resource as mono samples; throws if it is no readable WAV. */
fun readWave(resId: Int, context: Context) =
    context.resources.openRawResource(resId).use { parseWave(it.readBytes()) }

/** Reads a WAV file as mono samples; throws if it is no readable WAV. */
fun readWave(file: File) = parseWave(file.readBytes())

/** Writes mono samples as a 16 bit PCM WAV file. */
fun writeWave(file: File, samples: Sound.Samples) {
    // 44 header bytes plus 2 bytes per sample; e.g. 1000 samples give 2044 bytes.
    val b = ByteBuffer.allocate(44 + 2 * samples.samples.size).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + 2 * samples.samples.size).put("WAVEfmt ".toByteArray())
    b.putInt(16).putShort(1).putShort(1).putInt(samples.sampleRate).putInt(2 * samples.sampleRate)
    b.putShort(2).putShort(16).put("data".toByteArray()).putInt(2 * samples.samples.size)
    // Values are clamped to -1..1 and scaled by 32767, so 1f gives 32767 and -1f gives -32767.
    samples.samples.forEach { b.putShort((it.coerceIn(-1f, 1f) * 32767).toInt().toShort()) }
    file.writeBytes(b.array())
}

/** PCM (8, 16, 24, 32 bit) or 32 bit float WAV; channels are averaged to mono. */
private fun parseWave(bytes: ByteArray): Sound.Samples {
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE")
        throw IOException("no WAV file")
    var format = 0
    var channels = 0
    var sampleRate = 0
    var bits = 0
    // Chunks start after the 12 byte RIFF/WAVE header; each has a 4 byte id and a 4 byte size.
    var pos = 12
    while (pos + 8 <= bytes.size) {
        val id = String(bytes, pos, 4)
        val size = b.getInt(pos + 4)
        val start = pos + 8
        if (id == "fmt ") {
            format = b.getShort(start).toInt()
            channels = b.getShort(start + 2).toInt()
            sampleRate = b.getInt(start + 4)
            bits = b.getShort(start + 14).toInt()
            if (format == 0xFFFE) // extensible: the sub format's first two bytes
                format = b.getShort(start + 24).toInt()
        } else if (id == "data") {
            // The "fmt " chunk must come before "data", else channels is still 0 and the file is
            // refused; only integer PCM (1) and float (3) pass.
            if (channels <= 0 || sampleRate <= 0 || (format != 1 && format != 3))
                throw IOException("unsupported WAV format")
            val bytesPerSample = bits / 8
            // A data chunk longer than the bytes left is cut to them; e.g. 16 bit stereo uses 4
            // bytes a frame, so 1002 bytes give 250 frames.
            val frames = minOf(size, bytes.size - start) / (bytesPerSample * channels)
            val samples = FloatArray(frames) { frame ->
                var sum = 0f
                for (c in 0 until channels)
                    sum += sample(b, start + (frame * channels + c) * bytesPerSample, bits, format == 3)
                sum / channels
            }
            return Sound.Samples(sampleRate, samples)
        }
        // Chunks are padded to even length: a chunk of size 5 is followed by the next one at start
        // + 6.
        pos = start + size + (size and 1)
    }
    throw IOException("no WAV data")
}

private fun sample(b: ByteBuffer, at: Int, bits: Int, isFloat: Boolean): Float = when {
    isFloat && bits == 32 -> b.getFloat(at)
    // 8 bit samples are unsigned around 128, so byte 0 gives -1 and byte 255 gives 127/128.
    bits == 8 -> ((b.get(at).toInt() and 0xFF) - 128) / 128f
    bits == 16 -> b.getShort(at) / 32768f
    // 24 bit: the third byte is left signed, which carries the sign into the result.
    bits == 24 -> ((b.get(at).toInt() and 0xFF) or ((b.get(at + 1).toInt() and 0xFF) shl 8) or
            (b.get(at + 2).toInt() shl 16)) / 8388608f
    bits == 32 -> b.getInt(at) / 2147483648f
    else -> throw IOException("unsupported WAV sample size $bits")
}
