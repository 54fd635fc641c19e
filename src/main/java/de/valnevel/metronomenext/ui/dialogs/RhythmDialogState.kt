/*
 * Keeps the rhythm dialog's editable note lines and forwards playback requests to PlayerData.
 * Every edit of the lines pushes the current rhythm to the player as a temporary rhythm, and
 * onCleared sets it back to null when the view model is discarded. Both listening calls switch the
 * same PlayerData flag, identified by the rhythm dialog's constant.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.lifecycle.ViewModel

import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.ui.notes.EditableNoteLinesState

import kotlinx.coroutines.flow.StateFlow

/**
 * State of the rhythm dialog. While the dialog is open, the player plays the edited rhythm
 * instead of the stored one.
 */
class RhythmDialogState(initialRhythm: MultipleNoteLists, private val playerData: PlayerData) : ViewModel() {
    val noteLinesState: EditableNoteLinesState = EditableNoteLinesState(initialRhythm) {
        // The callback refers to the property it initializes. It works only if it runs after
        // construction; during construction noteLinesState would still be unassigned.
        playerData.setTemporaryRhythm(noteLinesState.rhythm)
    }

    /** Note lines before the latest deletion, for undo. */
    var backup: EditableNoteLinesState.Backup? = null

    /**
     * This class only stores these two values, starting from a default note and zero; callers
     * update them.
     */
    var lastPlayedNote = Note()
    var lastPlayedNoteSystemMillis = 0L

    fun startListeningToNotePlayback() {
        playerData.setListeningToImmediateNotePlayback(true, PlayerData.IMMEDIATE_PLAYBACK_IN_RHYTHM_DIALOG)
    }

    fun stopListeningToNotePlayback() {
        playerData.setListeningToImmediateNotePlayback(false, PlayerData.IMMEDIATE_PLAYBACK_IN_RHYTHM_DIALOG)
    }

    fun isPlaying(): StateFlow<Boolean> = playerData.isPlaying

    fun setIsPlaying(isPlaying: Boolean) = playerData.setIsPlaying(isPlaying)

    fun playNote(note: Note) = playerData.playNoteImmediately(note)

    override fun onCleared() {
        playerData.setTemporaryRhythm(null)
    }
}
