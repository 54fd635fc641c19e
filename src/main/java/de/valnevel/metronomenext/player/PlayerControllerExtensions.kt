/*
 * Holds playback state as an injected singleton shared between PlayerController and a playback
 * side that registers PlayerCallbacks. The playback side pushes the current note, beat, scene and
 * playback time through the setters, and observers read them as StateFlows. In the other
 * direction, requests for immediate notes, resynchronising or restarting the note line are
 * forwarded to the callbacks. Each forwarded call does nothing while no callbacks are registered,
 * so setPlayerCallback must come first for them to take effect. Mixer effect states and the
 * temporary rhythm are only stored here as flows.
 */
package de.valnevel.metronomenext.player

import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.effects.MixerEffectState
import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PlayerControllerExtensions @Inject constructor() {
    /**
     * Changed only through onAppInForeground and onAppInBackground, and recorded even when no
     * callbacks are registered.
     */
    var isAppInForeground: Boolean = false
        private set

    private var playerCallbacks: PlayerCallbacks? = null

    data class CurrentlyPlayingNote(
        val noteKey: Long,
        val noteLineCycle: Long,
        val noteLinePosition: Long
    )

    /**
     * These initial values stand until the first setCurrentNote.
     */
    private val _currentlyPlayingNote = MutableStateFlow(
        CurrentlyPlayingNote(
            Long.MAX_VALUE,
            -1,
            0
        )
    )
    val currentlyPlayingNote = _currentlyPlayingNote.asStateFlow()

    data class BeatCounter(
        val noteLineCycle: Long,
        val noteLinePosition: Int,
        val bpm: Bpm,
        val startTimeNanos: Long,
        val counterSinceStart: Long
    )
    /**
     * counterSinceStart starts at -1, so the first beat yields 0 whether it resets the counter or
     * increments it.
     */
    private val _beatCounter = MutableStateFlow(
        BeatCounter(-1, 0, Bpm(1f, NoteDuration.Quarter), 0, -1)
    )
    val beatCounter = _beatCounter.asStateFlow()

    private val _playbackTimeNanos =  MutableStateFlow(0L)
    val playbackTimeNanos = _playbackTimeNanos.asStateFlow()

    private val _currentlyPlayingScene = MutableStateFlow(Long.MAX_VALUE)
    val currentlyPlayingSceneKey: StateFlow<Long> = _currentlyPlayingScene.asStateFlow()

    /**
     * Null whenever no callbacks are registered.
     */
    val playerMetadata: PlayerMetadata?
        get() = playerCallbacks?.metadata

    private val _mixerEffectStates: MutableStateFlow<PersistentMap<Long, MixerEffectState>> =
        MutableStateFlow(persistentMapOf())
    val mixerEffectStates: StateFlow<PersistentMap<Long, MixerEffectState>> =
        _mixerEffectStates.asStateFlow()

    private val _temporaryRhythm = MutableStateFlow<MultipleNoteLists?>(null)
    val temporaryRhythm = _temporaryRhythm.asStateFlow()

    /**
     * Keys of the callers currently listening; the callbacks are told to stop only when this set
     * becomes empty.
     */
    private val immediatePlaybackKeys = mutableSetOf<Long>()

    fun onAppInForeground()
    {
        playerCallbacks?.onAppInForeground()
        isAppInForeground = true
    }

    fun onAppInBackground()
    {
        playerCallbacks?.onAppInBackground()
        isAppInForeground = false
    }

    fun synchronizeWithSystemNanos(referenceTimeNanos: Long)
    {
        playerCallbacks?.synchronizeWithSystemNanos(referenceTimeNanos)
    }

    fun restartPlayingNoteLine() {
        playerCallbacks?.restartPlayingNoteLine()
    }

    fun setCurrentNote(noteKey: Long, noteLineCycle: Long, noteLinePosition: Long, sceneKey: Long)
    {
        _currentlyPlayingNote.value = CurrentlyPlayingNote(noteKey, noteLineCycle, noteLinePosition)
        _currentlyPlayingScene.value = sceneKey
    }

    fun setCurrentBeat(noteLineCycle: Long, noteLinePosition: Int, bpm: Bpm, startTimeNanos: Long, sceneKey: Long)
    {
        // A beat at cycle 0, position 0 resets the counter to 0, and any other beat adds one to
        // the previous count. For example, beats (0,0), (0,1) and (1,0) give 0, 1 and 2, and a
        // later (0,0) restarts at 0.
        val counterSinceStart = if (noteLineCycle != 0L || noteLinePosition != 0) _beatCounter.value.counterSinceStart + 1 else 0L
        _beatCounter.value = BeatCounter(noteLineCycle, noteLinePosition, bpm, startTimeNanos, counterSinceStart)
        // Note updates and beat updates both set the scene, so the scene flow follows whichever of
        // the two arrived last.
        _currentlyPlayingScene.value = sceneKey
    }

    fun setPlaybackTime(nanos: Long) {
        _playbackTimeNanos.value = nanos
    }

    fun setPlayerCallback(callbacks: PlayerCallbacks)
    {
        this.playerCallbacks = callbacks
    }

    fun clearPlayerCallback() {
        this.playerCallbacks = null
    }

    fun isListeningToImmediateNotes() : Boolean = !immediatePlaybackKeys.isEmpty()

    fun startListeningToImmediateNotePlayback(immediatePlaybackKey: Long)
    {
        // The callback is notified on every start, even when listeners were already present; a
        // duplicate key is stored once.
        immediatePlaybackKeys.add(immediatePlaybackKey)
        playerCallbacks?.startListeningToImmediateNotePlayback()
    }
    fun stopListeningToImmediateNotePlayback(immediatePlaybackKey: Long?)
    {
        // A null key stops all listeners at once.
        if (immediatePlaybackKey == null )
            immediatePlaybackKeys.clear()
        else
            immediatePlaybackKeys.remove(immediatePlaybackKey)
        // For example, with keys 3 and 7, stopping 3 leaves 7 and sends nothing; stopping 7 then
        // empties the set and notifies the callback.
        if (immediatePlaybackKeys.isEmpty())
            playerCallbacks?.stopListeningToImmediateNotePlayback()
    }

    fun playNoteImmediately(note: Note) {
        playerCallbacks?.playImmediateNote(note)
    }
    fun updateMixerEffectState(mixerEffectState: MixerEffectState) {
        // A state whose key is already present replaces the earlier one, and each update publishes
        // a new persistent map that collectors receive as a change.
        _mixerEffectStates.value = mixerEffectStates.value.put(mixerEffectState.key, mixerEffectState)
    }
    fun clearMixerEffectState(effectKey: Long) {
        _mixerEffectStates.value = mixerEffectStates.value.remove(effectKey)
    }
    fun clearAllMixerEffectStates() {
        _mixerEffectStates.value = persistentMapOf()
    }

    fun setTemporaryRhythm(rhythm: MultipleNoteLists?) {
        // Only stored for observers; nothing here forwards it to the callbacks.
        _temporaryRhythm.value = rhythm
    }
    /**
     * Implemented by the playback side, which receives these calls only while it is registered
     * through setPlayerCallback.
     */
    interface PlayerCallbacks {
        fun onAppInForeground()
        fun onAppInBackground()
        fun playImmediateNote(note: Note)
        fun synchronizeWithSystemNanos(referenceTimeNanos: Long)
        fun restartPlayingNoteLine()
        fun startListeningToImmediateNotePlayback()
        fun stopListeningToImmediateNotePlayback()
        val metadata: PlayerMetadata?
    }
}
