/*
 * Fixed in-memory PlayerData in which only isPlaying can change, through setIsPlaying. Every other
 * flow keeps its initial value, and the remaining commands do nothing.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.effects.MixerEffectState
import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.player.PlayerControllerExtensions

import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerDataTest : PlayerData {
    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying = _isPlaying.asStateFlow()
    override fun setIsPlaying(isPlaying: Boolean) {
        _isPlaying.value = isPlaying
    }

    private val _currentlyPlayingNote = MutableStateFlow(
        PlayerControllerExtensions.CurrentlyPlayingNote(Long.MAX_VALUE, -1, 0)
    )
    override val currentlyPlayingNote = _currentlyPlayingNote.asStateFlow()

    private val _beatCounter = MutableStateFlow(
        PlayerControllerExtensions.BeatCounter(
            0, 0, Bpm(60f, NoteDuration.Quarter),-0, 5)
    )
    override val beatCounter = _beatCounter.asStateFlow()

    /**
     * 2,000,000,000 nanoseconds, that is, two seconds of playback time. No member writes to it
     * afterwards.
     */
    private val _playbackTimeNanos = MutableStateFlow<Long>(2000_000_000)
    override val playbackTimeNanos = _playbackTimeNanos.asStateFlow()

    private val _currentlyPlayingSceneKey = MutableStateFlow<Long>(Long.MAX_VALUE)
    override val currentlyPlayingSceneKey = _currentlyPlayingSceneKey.asStateFlow()

    /**
     * Ignores the reference time, so playbackTimeNanos stays at its initial two seconds.
     */
    override fun synchronizeWithSystemNanos(referenceTimeNanos: Long) { }

    /** Restart the currently playing note line. */
    override fun restartPlayingNoteLine() {
    }

    /**
     * The rhythm, including null, is discarded, and no flow here reflects it.
     */
    override fun setTemporaryRhythm(rhythm: MultipleNoteLists?) {
    }

    override fun setListeningToImmediateNotePlayback(
        isListening: Boolean, immediatePlaybackKey: Long?
    ) {
    }

    override fun playNoteImmediately(note: Note) {
    }

    override val playerMetadata = PlayerMetadata(
        44100,
        "AAudio",
        123.0,
    )

    /**
     * The map starts empty and stays empty, because updateMixerEffectState and
     * clearMixerEffectState below are both no-ops.
     */
    override val mixerEffectStates = MutableStateFlow(persistentMapOf<Long, MixerEffectState>()).asStateFlow()
    override fun updateMixerEffectState(mixerEffectState: MixerEffectState) {}
    override fun clearMixerEffectState(effectKey: Long) {}
}
