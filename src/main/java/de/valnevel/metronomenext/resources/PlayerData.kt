/*
 * Declares the playback state that the player side publishes as StateFlows, along with commands to
 * start or stop playback, align timing with system nanoseconds, swap in a temporary rhythm, play
 * single notes at once, and track mixer effect states by effect key.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.effects.MixerEffectState
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.player.PlayerControllerExtensions

import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.StateFlow

interface PlayerData {
    val isPlaying: StateFlow<Boolean>
    val currentlyPlayingNote:
            StateFlow<PlayerControllerExtensions.CurrentlyPlayingNote>
    val beatCounter: StateFlow<PlayerControllerExtensions.BeatCounter>
    val playbackTimeNanos: StateFlow<Long>
    val currentlyPlayingSceneKey: StateFlow<Long>
    val mixerEffectStates: StateFlow<PersistentMap<Long, MixerEffectState>>
    /**
     * This is a plain nullable value rather than a flow, so readers get no update when it changes.
     */
    val playerMetadata: PlayerMetadata?

    fun setIsPlaying(isPlaying: Boolean)

    fun synchronizeWithSystemNanos(referenceTimeNanos: Long)

    fun restartPlayingNoteLine()

    fun setTemporaryRhythm(rhythm: MultipleNoteLists?)

    /**
     * The key identifies who is listening, and the companion constants below are such keys. The
     * key may be null.
     */
    fun setListeningToImmediateNotePlayback(isListening: Boolean, immediatePlaybackKey: Long?)

    fun playNoteImmediately(note: Note)

    fun updateMixerEffectState(mixerEffectState: MixerEffectState)

    fun clearMixerEffectState(effectKey: Long)

    companion object {
        // keys for immediate note playback
        const val IMMEDIATE_PLAYBACK_IN_RHYTHM_DIALOG = 100L
        const val IMMEDIATE_PLAYBACK_FOR_TAP_IN = 101L
    }
}
