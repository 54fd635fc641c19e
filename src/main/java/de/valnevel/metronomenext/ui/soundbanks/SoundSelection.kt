/*
 * Models the sound chosen for one note type as a sealed class, so a when over the kinds, like the
 * one in toSoundBank, must cover every kind. Each kind supplies a display name, taken from string
 * resources or from its own data. SoundSelectionFromFile also carries loading state. load copies
 * the picked file to the cache, reads it as wave data, trims it and completes a deferred result,
 * while loading and error are Compose state for the UI. samples() suspends until load has
 * completed that result.
 */
package de.valnevel.metronomenext.ui.soundbanks

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.sounds.Sound
import de.valnevel.metronomenext.sounds.SoundRecord
import de.valnevel.metronomenext.sounds.readWave
import java.io.File
import kotlinx.coroutines.CompletableDeferred

/** The sound chosen for a note type in the sound bank editor. */
sealed class SoundSelection {
    abstract fun name(context: Context): String
}

class SoundSelectionRest : SoundSelection() {
    override fun name(context: Context) = context.getString(R.string.note_rest)
}

class SoundSelectionBuiltIn(val record: SoundRecord) : SoundSelection() {
    override fun name(context: Context) = context.getString(record.nameResId)
}

/** A file imported before, stored in the imported sounds folder. */
class SoundSelectionFromImportedFile(val name: String, val filename: String) : SoundSelection() {
    override fun name(context: Context) = name
}

class SoundSelectionSine(val frequency: Float, val durationInSeconds: Float) : SoundSelection() {
    override fun name(context: Context) = context.getString(R.string.sine)
}

/**
 * A newly picked audio file (WAV). It is read in the background; sounds longer than
 * MAX_SECONDS are shortened.
 */
class SoundSelectionFromFile(val uri: Uri) : SoundSelection() {
    /** Samples of a picked file: at most MAX_SECONDS of them, and how many the whole file has. */
    class Samples(val samples: FloatArray, val numSamplesWholeFile: Int, val sampleRate: Int)

    var loading by mutableStateOf(true)
        private set
    var error by mutableStateOf(false)
        private set
    private val result = CompletableDeferred<Samples>()

    /**
     * If the URI has no path segment, the whole URI text is used. Otherwise only the part after
     * the last slash is kept, so a segment "primary:Music/click.wav" gives "click.wav".
     */
    override fun name(context: Context) = uri.lastPathSegment?.substringAfterLast('/') ?: uri.toString()

    /** Reads the file; called once, off the main thread. */
    fun load(context: Context) {
        try {
            // The stream is copied to a temporary file in the cache folder first, because readWave
            // is given a File.
            val tmp = File.createTempFile("import", ".wav", context.cacheDir)
            // If openInputStream returns null, the !! throws, and the catch below handles it like
            // any other read error.
            context.contentResolver.openInputStream(uri)!!.use { input -> tmp.outputStream().use { input.copyTo(it) } }
            val wave = readWave(tmp)
            tmp.delete()
            // At 44100 Hz, MAX_SECONDS of 2 allows 88200 samples. A file with fewer samples keeps
            // all of them.
            val n = minOf(wave.samples.size, (MAX_SECONDS * wave.sampleRate).toInt())
            // numSamplesWholeFile keeps the count before trimming, so callers can tell whether the
            // sound was shortened.
            result.complete(Samples(wave.samples.copyOf(n), wave.samples.size, wave.sampleRate))
        } catch (e: Exception) {
            // error is set before the deferred fails, so the UI and anyone waiting in samples()
            // both learn of the failure.
            error = true
            result.completeExceptionally(e)
        }
        // loading ends after both success and failure.
        loading = false
    }

    /**
     * Rethrows load's exception if the load failed.
     */
    suspend fun samples() = result.await()

    /**
     * Converts to the player's sample type, dropping the whole-file count.
     */
    fun toSamples(samples: Samples) = Sound.Samples(samples.sampleRate, samples.samples)

    companion object {
        const val MAX_SECONDS = 2f
    }
}

/** A message below a sound; a warning is shown in the error colour. */
data class Message(val message: String, val isWarning: Boolean)
