/*
 * Exercises the rhythm dialog through Compose UI actions against a real MetronomeDataStore and a
 * RecordingPlayer that captures what the dialog sends to the player instead of playing it. Each UI
 * test goes through showDialog, which writes the rhythm into the store, builds a RhythmDialogState
 * from the store's value and the player, and routes Save back into the store. Assertions then read
 * three places: the store for what Save kept, noteLinesState for the live edit, and the recorder
 * for what the player was given. The last test builds the state through a ViewModelStore, without
 * any UI, to see what clearing it hands back to the player.
 */
package de.valnevel.metronomenext.ui.dialogs

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.ui.notes.compareRhythms
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** A player that does not play, but records the rhythm and the notes it is given. */
private class RecordingPlayer : PlayerData by PlayerDataTest() {
    /**
     * Holds the last rhythm given to setTemporaryRhythm. It is null before any call and again once
     * the state hands the player back its own rhythm.
     */
    var playedRhythm: MultipleNoteLists? = null
    /**
     * Lists every previewed note in call order, so a test can check both the latest preview and
     * that nothing was previewed.
     */
    val playedNotes = mutableListOf<Note>()
    /**
     * Only these two members are overridden; everything else, setIsPlaying included, goes to the
     * delegated PlayerDataTest.
     */
    override fun setTemporaryRhythm(rhythm: MultipleNoteLists?) {
        playedRhythm = rhythm
    }
    override fun playNoteImmediately(note: Note) {
        playedNotes.add(note)
    }
}

/** The rhythm dialog on the real metronome store, saving as the main graph does. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1200dp")
class RhythmEditingTest {
    @get:Rule
    val rule = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * With a SupervisorJob, one failing store coroutine does not cancel the others running on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val metronomeData = MetronomeDataStore(context, scope)
    private val player = RecordingPlayer()

    /**
     * Builds one note line with one NoteType.A note per duration, in argument order, all with 1f.
     * For example, line(Eighth, Eighth) gives two A eighths.
     */
    private fun line(vararg durations: NoteDuration) =
        persistentListOf(*durations.map { Note(NoteType.A, 1f, it) }.toTypedArray())

    /**
     * By default this re-sets the store's current rhythm. The state is built from the value read
     * back after setRhythm, so it starts from exactly what the store holds.
     */
    private fun showDialog(rhythm: MultipleNoteLists = metronomeData.rhythm.value): RhythmDialogState {
        metronomeData.setRhythm(rhythm)
        val state = RhythmDialogState(metronomeData.rhythm.value, player)
        rule.setContent {
            MetronomeTheme {
                // Save writes through the same setter the main screen uses, so a test reads the
                // saved result from metronomeData.rhythm.
                RhythmDialog(state, onSaveClicked = { newRhythm -> metronomeData.setRhythm(newRhythm) })
            }
        }
        return state
    }

    /**
     * Uses compareRhythms rather than equals, and the failure message prints both sides.
     */
    private fun assertSameNotes(expected: MultipleNoteLists, actual: MultipleNoteLists?) =
        assertTrue("$expected != $actual", expected.compareRhythms(actual))

    @Test
    fun addedNoteWithChangedTypeAndDurationIsSaved() {
        showDialog()
        // The expected result shows that the default rhythm is a single EPrime quarter, and that
        // the first "add note" button appends a note after it. The HiHat and Eighth clicks then
        // act on that new note.
        rule.onAllNodesWithContentDescription("add note")[0].performClick()
        rule.onNodeWithContentDescription("HiHat").performClick()
        rule.onNodeWithContentDescription("Eighth").performClick()
        rule.onNodeWithText("Save").performClick()
        // Lets the click on Save and the store write settle before the store is read.
        rule.waitForIdle()

        val expected = MultipleNoteLists(persistentListOf(
            Note(NoteType.EPrime, 1f, NoteDuration.Quarter), Note(NoteType.HiHat, 1f, NoteDuration.Eighth)))
        assertSameNotes(expected, metronomeData.rhythm.value)
        // the player played the edited rhythm and previewed the new note type
        assertSameNotes(expected, player.playedRhythm)
        assertEquals(NoteType.HiHat, player.playedNotes.last().type)
    }

    @Test
    fun deletedLineComesBackByUndo() {
        val rhythm = MultipleNoteLists(line(NoteDuration.Quarter), line(NoteDuration.Eighth, NoteDuration.Eighth))
        val state = showDialog(rhythm)
        rule.onAllNodesWithContentDescription("localized description")[1].performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Line 2").assertDoesNotExist()
        // The deletion reaches the player at once, without Save.
        assertEquals(1, player.playedRhythm?.noteLists?.size)

        // The snackbar offers undo for the removed line.
        rule.onNodeWithText("1 item deleted").assertExists()
        rule.onNodeWithText("Undo").performClick()
        rule.onNodeWithText("Line 2").assertExists()
        // Undo restores the line both in the dialog state and in what the player was given.
        assertSameNotes(rhythm, state.noteLinesState.rhythm)
        assertSameNotes(rhythm, player.playedRhythm)
    }

    @Test
    fun tripletChangesTheSelectedNotesToTriplets() {
        showDialog(MultipleNoteLists(line(NoteDuration.Quarter, NoteDuration.Eighth), line(NoteDuration.Sixteenth)))
        // Index 0 selects only the first line's notes.
        rule.onAllNodesWithContentDescription("select all")[0].performClick()
        // Each selected note turns into its triplet form: Quarter becomes QuarterTriplet and
        // Eighth becomes EighthTriplet.
        rule.onNodeWithContentDescription("triplet").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()

        // only the selected first line changes
        assertSameNotes(
            MultipleNoteLists(line(NoteDuration.QuarterTriplet, NoteDuration.EighthTriplet), line(NoteDuration.Sixteenth)),
            metronomeData.rhythm.value
        )
    }

    @Test
    fun clearAllLeavesOneDefaultNoteAndIsUndoneWithAllLines() {
        val rhythm = MultipleNoteLists(line(NoteDuration.Quarter), line(NoteDuration.Eighth, NoteDuration.Eighth))
        val state = showDialog(rhythm)
        // the floating button's text is not merged into the button
        rule.onNodeWithText("Delete items", useUnmergedTree = true).performClick()
        rule.onNodeWithText("Line 2").assertDoesNotExist()
        // After clearing, one line remains with a single EPrime note that keeps Note's default
        // values.
        assertSameNotes(MultipleNoteLists(persistentListOf(Note(NoteType.EPrime))), state.noteLinesState.rhythm)

        // the snackbar counts the lines that were there before
        rule.onNodeWithText("2 items deleted").assertExists()
        // Undo after a clear brings back both lines, not just the one that remained.
        rule.onNodeWithText("Undo").performClick()
        rule.waitForIdle()
        assertSameNotes(rhythm, state.noteLinesState.rhythm)
    }

    @Test
    fun saveIsRefusedWithoutNotes() {
        showDialog()
        // The default rhythm has one note, so deleting it leaves the rhythm empty and Save
        // disabled.
        rule.onNodeWithContentDescription("delete note").performClick()
        rule.onNodeWithText("Save").assertIsNotEnabled()
        rule.onNodeWithContentDescription("add note").performClick()
        rule.onNodeWithText("Save").assertIsEnabled()
    }

    @Test
    fun noteTypeIsPreviewedOnlyWhilePlaybackIsStopped() {
        // Playback is marked as running before the dialog is built, so the state sees it from the
        // start.
        player.setIsPlaying(true)
        val state = showDialog()
        rule.onNodeWithContentDescription("GPrime").performClick()
        rule.waitForIdle()
        // While playing, the type change still reaches the note (checked next), but no preview is
        // played.
        assertEquals(listOf<Note>(), player.playedNotes)
        assertEquals(NoteType.GPrime, state.noteLinesState.rhythm[0][0].type)

        // After pause, a type click is previewed exactly once.
        rule.onNodeWithContentDescription("pause").performClick()
        rule.onNodeWithContentDescription("C").performClick()
        rule.waitForIdle()
        assertEquals(listOf(NoteType.C), player.playedNotes.map { it.type })
    }

    @Test
    fun clearedStateGivesThePlayerItsOwnRhythmBack() {
        val store = ViewModelStore()
        // The state is built by a factory inside a ViewModelStore with no composition, so its
        // cleanup can be triggered directly.
        val state = ViewModelProvider(store, viewModelFactory {
            initializer { RhythmDialogState(metronomeData.rhythm.value, player) }
        })[RhythmDialogState::class.java]
        // The store's default rhythm has one line, so adding a line sends a two-line rhythm to the
        // player.
        state.noteLinesState.addNoteLine()
        assertEquals(2, player.playedRhythm?.noteLists?.size)
        // Clearing the store runs the view model's onCleared, after which the player's temporary
        // rhythm is null again.
        store.clear()
        assertNull(player.playedRhythm)
    }
}
