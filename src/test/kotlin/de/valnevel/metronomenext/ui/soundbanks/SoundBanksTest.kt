/*
 * Runs sound bank scenarios end to end through MainActivity: creating, editing, copying,
 * reordering, deleting and importing banks. It then checks the stores and the samples the player
 * hands to the mixer. The compose rule runs on a StandardTestDispatcher, so every UI step is
 * followed by settle() to advance the frame clock and drain queued work. Store writes finish
 * asynchronously and are polled with system.waitFor. The helpers build on each other:
 * openSoundBanks must run first, createBank leaves exactly one custom bank, and mixerSamples
 * decodes whichever bank is active.
 */
package de.valnevel.metronomenext.ui.soundbanks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.AndroidSystem
import de.valnevel.metronomenext.MainActivity
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.player.toSampleRatesAndFloatArrays
import de.valnevel.metronomenext.sounds.Sound
import de.valnevel.metronomenext.sounds.SoundBuiltIn
import de.valnevel.metronomenext.sounds.SoundExternalFile
import de.valnevel.metronomenext.sounds.SoundMute
import de.valnevel.metronomenext.sounds.SoundRecord
import de.valnevel.metronomenext.sounds.SoundSine
import de.valnevel.metronomenext.sounds.writeWave
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.math.PI
import kotlin.math.sin

/**
 * Sound banks as a user reaches them in MainActivity (settings, Sounds, the editor and its sound
 * dialogs), on the app's stores with the player service running.
 */
@RunWith(AndroidJUnit4::class)
class SoundBanksTest {
    private val system = AndroidSystem()
    /**
     * The editor's save resumes after its file work on the dispatcher of the composition: on
     * Android the main thread; the rule's default (unconfined) would resume on the IO thread.
     */
    @OptIn(ExperimentalTestApi::class)
    private val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /**
     * The outer rule wraps the activity rule, so system is set up before the activity starts and
     * torn down after it finishes.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    private val activity get() = compose.activity
    private val soundsData get() = activity.soundsData

    /**
     * Lets the test dispatcher's queued work and the screen transitions run: with that dispatcher,
     * idling alone does not advance the frame clock.
     */
    private fun settle() {
        // One second of frame time covers the screen and dialog transitions these tests trigger;
        // waiting for idle then drains what they queued.
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    private fun openSoundBanks() {
        compose.onNodeWithContentDescription("settings").performClick()
        settle()
        compose.onNodeWithText("Sounds").performClick()
        settle()
    }

    /** Picks an entry of the menu of the editor's row for the note type. */
    private fun soundOption(noteType: NoteType, option: String) {
        // The editor shows one "Options" button per note type in enum order, so the ordinal
        // selects the row. This index breaks if rows are reordered or left out.
        compose.onAllNodesWithContentDescription("Options")[noteType.ordinal].performClick()
        settle()
        // Limiting the match to nodes under a popup keeps it from hitting a row label with the
        // same text outside the menu.
        compose.onNode(hasText(option) and hasAnyAncestor(isPopup())).performClick()
        settle()
    }

    /**
     * "Save" also labels the editor's own button, which saveEditor uses, so limiting to dialog
     * descendants picks the dialog's button.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun setSine(noteType: NoteType, frequency: String) {
        soundOption(noteType, "Sine")
        compose.onNodeWithText("Frequency").performTextReplacement(frequency)
        dialogButton("Confirm").performClick()
        settle()
    }

    /** Saves the edited bank; the editor closes once it is stored. */
    private fun saveEditor() {
        compose.onNodeWithText("Save").performClick()
        // Polled because the save resumes only after its file work. The editor title disappearing
        // marks that the bank is stored and the screen has closed, and each poll settles so the
        // dispatcher and clock keep advancing.
        assertTrue(system.waitFor {
            settle()
            compose.onAllNodesWithText("Sound editor").fetchSemanticsNodes().isEmpty()
        })
    }

    /** Creates a bank with C a sine of 880 Hz and the rim shot the claves; the bank list shows after. */
    private fun createBank(name: String) {
        compose.onNodeWithContentDescription("create new sound bank").performClick()
        settle()
        compose.onNodeWithText("Sound bank name").performTextReplacement(name)
        setSine(NoteType.C, "880")
        soundOption(NoteType.CRim, "Built-in sound")
        compose.onNodeWithText("Claves").performClick()
        settle()
        // This Save only closes the built-in sound dialog; the bank itself is stored by saveEditor
        // on the next line.
        dialogButton("Save").performClick()
        settle()
        saveEditor()
        // Exactly one custom bank is expected, so callers must start with none.
        assertTrue(system.waitFor { soundsData.customSoundBanks.value.size == 1 })
    }

    /**
     * single throws if no bank or several banks carry the name, so bank names must be unique
     * within a test.
     */
    private fun customBank(name: String) = soundsData.customSoundBanks.value.soundBanks.single { it.name.name == name }

    /** Opens the options of the bank's row and picks the entry. */
    private fun bankOption(name: String, option: String) {
        // The clickable row holding the name contains one clickable child, its options button.
        // filterToOne fails if the row gains another clickable child.
        compose.onNode(hasText(name) and hasClickAction()).onChildren().filterToOne(hasClickAction()).performClick()
        settle()
        compose.onNodeWithText(option).performClick()
        settle()
    }

    private fun activate(name: String) {
        compose.onNodeWithText(name).performClick()
        settle()
        assertTrue(system.waitFor { soundsData.activeSoundBank.value.name.name == name })
    }

    /** The samples that the player sends to the mixer for the note type, with their sample rate. */
    private fun mixerSamples(noteType: NoteType): Pair<Int, FloatArray> {
        // runBlocking bridges the suspending conversion. Rates and samples are parallel arrays
        // indexed by note type ordinal.
        val (rates, samples) = runBlocking { soundsData.activeSoundBank.value.toSampleRatesAndFloatArrays(activity) }
        return Pair(rates[noteType.ordinal], samples[noteType.ordinal])
    }

    /** Frequency of a sine from its zero crossings. */
    private fun frequency(rate: Int, samples: FloatArray): Double {
        // A sine crosses zero twice per period, so frequency = crossings / 2 / (size / rate).
        // Worked: 0.5 s at 48000 Hz is 24000 samples, and a 440 Hz tone there gives about 440
        // crossings, so 440 × 48000 / (2 × 24000) = 440.
        val crossings = samples.toList().zipWithNext().count { (a, b) -> (a < 0f) != (b < 0f) }
        return crossings * rate / (2.0 * samples.size)
    }

    @Test
    fun aNewBankWithASineAndARecordingIsWhatTheMixerPlaysOnceActive() {
        openSoundBanks()
        createBank("Mine")
        activate("Mine")
        val active = soundsData.activeSoundBank.value
        assertEquals(customBank("Mine"), active)
        assertEquals(880f, (active.getSound(NoteType.C) as SoundSine).frequency)
        assertEquals(SoundRecord.Claves, (active.getSound(NoteType.CRim) as SoundBuiltIn).record)

        val (rate, samples) = mixerSamples(NoteType.C)
        // The 2% tolerance absorbs crossings lost at the buffer edges.
        assertEquals(880.0, frequency(rate, samples), 880.0 * 0.02)
        val (_, claves) = mixerSamples(NoteType.CRim)
        // Compared element by element against the samples of a freshly built Claves sound, which
        // shows the mixer gets the record's data unchanged.
        assertTrue(claves.contentEquals(SoundBuiltIn(SoundRecord.Claves, 1f, 0L).get(activity).samples))
    }

    @Test
    fun aSineFrequencyOutsideItsRangeIsRefused() {
        openSoundBanks()
        compose.onNodeWithContentDescription("create new sound bank").performClick()
        settle()
        soundOption(NoteType.C, "Sine")
        // 30000 is above the dialog's allowed frequency, so the error text shows, Confirm is
        // disabled and nothing reaches the bank.
        compose.onNodeWithText("Frequency").performTextReplacement("30000")
        compose.onNodeWithText("The value is too high").assertExists()
        dialogButton("Confirm").assertIsNotEnabled()
    }

    @Test
    fun deletingTheActiveBankMakesTheDefaultActiveAgain() {
        openSoundBanks()
        createBank("Mine")
        activate("Mine")
        bankOption("Mine", "Delete")
        assertTrue(system.waitFor { soundsData.customSoundBanks.value.size == 0 })
        // Deleting the active custom bank leaves the first predefined bank active.
        assertEquals(soundsData.predefinedSoundBanks[0], soundsData.activeSoundBank.value)
    }

    @Test
    fun editingTheActiveBankChangesItACopyIsANewBankAndTheSelectionMoves() {
        openSoundBanks()
        createBank("Mine")
        activate("Mine")
        // The key is kept to show that editing updates the bank in place, while the copy gets a
        // key of its own.
        val key = customBank("Mine").key
        bankOption("Mine", "Edit")
        soundOption(NoteType.C, "Rest")
        saveEditor()
        assertTrue(system.waitFor { soundsData.activeSoundBank.value.getSound(NoteType.C) is SoundMute })
        assertEquals(key, soundsData.activeSoundBank.value.key)

        // Copy opens the editor prefilled with the edited bank. Saving stores it as "Mine (copy)"
        // with C still a rest.
        bankOption("Mine", "Copy")
        saveEditor()
        assertTrue(system.waitFor { soundsData.customSoundBanks.value.size == 2 })
        val copy = customBank("Mine (copy)")
        assertNotEquals(key, copy.key)
        assertTrue(copy.getSound(NoteType.C) is SoundMute)

        // a long press selects the copy, which moves above the original
        compose.onNodeWithText("Mine (copy)").performTouchInput { longClick() }
        settle()
        // Moving the selected copy up must reorder the stored list, not only the screen.
        compose.onNodeWithContentDescription("move up").performClick()
        settle()
        assertTrue(system.waitFor {
            soundsData.customSoundBanks.value.soundBanks.map { it.name.name } == listOf("Mine (copy)", "Mine")
        })
    }

    @Test
    fun anImportedFileIsCopiedAndKeptWhileFilesNoBankUsesAreDeletedAtStart() {
        // The picked file lives outside the app. Later the bank must point to a copy inside
        // importedSoundsFolder instead.
        val picked = File.createTempFile("tone", ".wav")
        // 24000 samples at 48000 Hz is 0.5 s of a 440 Hz sine at half amplitude, which is why the
        // editor later shows "Imported 0.5 seconds".
        val tone = FloatArray(24000) { (0.5 * sin(2 * PI * 440 * it / 48000)).toFloat() }
        writeWave(picked, Sound.Samples(48000, tone))
        openSoundBanks()
        compose.onNodeWithContentDescription("create new sound bank").performClick()
        settle()
        compose.onNodeWithText("Sound bank name").performTextReplacement("Imported")
        soundOption(NoteType.C, "Open file")
        // the document picker answers with the file
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Polled until the decoded import shows its duration in the editor, which happens only
        // after the file has been read.
        assertTrue(system.waitFor { settle(); compose.onAllNodesWithText("Imported 0.5 seconds").fetchSemanticsNodes().isNotEmpty() })
        saveEditor()
        assertTrue(system.waitFor { soundsData.customSoundBanks.value.size == 1 })
        activate("Imported")

        val sound = soundsData.activeSoundBank.value.getSound(NoteType.C) as SoundExternalFile
        val copied = File(sound.filename)
        assertEquals(soundsData.importedSoundsFolder, copied.parentFile)
        val (rate, samples) = mixerSamples(NoteType.C)
        assertEquals(48000, rate)
        assertEquals(440.0, frequency(rate, samples), 440.0 * 0.02)

        // Same bytes as the import, but no bank refers to this file.
        val unused = File(soundsData.importedSoundsFolder, "unused.wav").apply { writeBytes(picked.readBytes()) }
        // Recreating the activity runs the start-up cleanup. The unused file must go while the
        // bank's copied file stays.
        compose.activityRule.scenario.recreate()
        settle()
        assertTrue(system.waitFor { !unused.exists() })
        assertTrue(copied.exists())
        assertFalse(unused.exists())
    }
}
