/*
 * Runs real playback in the app's activity under Robolectric and checks it in two ways. One reads
 * the state flows of the player controller and its extensions; the other reads back the WAV file
 * written by audio output. The rule chain starts AndroidSystem before the compose rule launches
 * MainActivity. The WAV path is set as a system property when the test instance is built, before
 * any stream opens.
 */
package de.valnevel.metronomenext.player

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.AndroidSystem
import de.valnevel.metronomenext.MainActivity
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File
import java.io.RandomAccessFile

/** Playback through the activity's PlayerController, the media session and the native mixer. */
@RunWith(AndroidJUnit4::class)
class PlaybackTest {
    /** The audio-device stand-in writes what it plays here; it reads the setting when its stream opens. */
    private val wav = File.createTempFile("mixer", ".wav").also { System.setProperty("metronome.wavOutput", it.path) }
    private val system = AndroidSystem()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    private val activity get() = compose.activity

    @After
    fun clearWavSetting() {
        // System properties outlive the test instance, so clearing it keeps a later test's stream
        // from writing into this file.
        System.clearProperty("metronome.wavOutput")
    }

    @Test
    fun playAdvancesTheCurrentNoteAndStopEnds() {
        val noteKey = activity.metronomeData.rhythm.value[0][0].key
        activity.playerController.setIsPlaying(true)
        assertTrue(system.waitFor { activity.playerController.isPlaying.value })
        val current = activity.playerControllerExtensions.currentlyPlayingNote
        // Once noteLineCycle reaches 1, the note reported as playing must be the one read above.
        assertTrue(system.waitFor { current.value.noteLineCycle >= 1 })
        assertEquals(noteKey, current.value.noteKey)
        activity.playerController.setIsPlaying(false)
        assertTrue(system.waitFor { !activity.playerController.isPlaying.value })
    }

    @Test
    fun clicksOfAQuarterAt120BpmAreHalfASecondApart() {
        activity.metronomeData.setRhythm(MultipleNoteLists(persistentListOf(Note())))
        activity.metronomeData.setBeatsPerMinute(120f)
        activity.playerController.setIsPlaying(true)
        assertTrue(system.waitFor { activity.playerController.isPlaying.value })
        // The condition is never true, so this only waits out the given timeout while clicks are
        // written.
        system.waitFor(1800) { false }
        activity.playerController.setIsPlaying(false)
        assertTrue(system.waitFor { !activity.playerController.isPlaying.value })
        val onsets = onsetsInSeconds(wav)
        assertTrue(onsets.size >= 3)
        // Neighbouring onsets must be 0.5 s apart within 10 ms, matching 60 / 120 BPM.
        onsets.zipWithNext { a, b -> assertEquals(0.5, b - a, 0.01) }
    }

    /** Times where the 16 bit mono WAV rises above a threshold after a silence of 0.2 s. */
    private fun onsetsInSeconds(file: File): List<Double> {
        // The whole file is read into memory; its length must fit in an Int.
        val bytes = RandomAccessFile(file, "r").use { f -> ByteArray(f.length().toInt()).also { f.readFully(it) } }
        // Sample rate from header bytes 24..26, little-endian; byte 27 is left out, which holds
        // for rates below 16 777 216.
        val rate = (bytes[24].toInt() and 0xFF) or ((bytes[25].toInt() and 0xFF) shl 8) or ((bytes[26].toInt() and 0xFF) shl 16)
        val onsets = mutableListOf<Double>()
        // Starting one second before sample 0 lets a sound at the very start count as an onset.
        var lastLoud = -rate
        // Samples begin after the 44-byte header, two bytes each; a trailing odd byte is dropped.
        for (i in 0 until (bytes.size - 44) / 2) {
            // The low byte is masked to unsigned and the high byte stays sign-extended, so v lies
            // in -32768..32767.
            val v = ((bytes[44 + 2 * i].toInt() and 0xFF) or (bytes[45 + 2 * i].toInt() shl 8))
            if (kotlin.math.abs(v) > 2000) {
                // An onset needs more than rate / 5 samples (0.2 s, 9600 at 48000 Hz) since the
                // last loud sample. Because lastLoud moves on every loud sample, the ringing of
                // one click never starts a second onset.
                if (i - lastLoud > rate / 5) onsets.add(i.toDouble() / rate)
                lastLoud = i
            }
        }
        return onsets
    }
}
