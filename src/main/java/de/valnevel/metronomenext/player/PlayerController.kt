/*
 * Binds an Android lifecycle to a media3 MediaController connected to PlayerService and exposes
 * playback state through PlayerData. On start it builds the controller asynchronously. Once the
 * future completes, it copies the player's playing flag into isPlaying and keeps it current
 * through a listener. On stop it releases the future and drops the controller. Transport calls go
 * to the controller. Note, beat, scene, mixer and rhythm state are read from and forwarded to the
 * shared PlayerControllerExtensions instance, so this class and the playback side work on the same
 * state.
 */
package de.valnevel.metronomenext.player

import android.content.ComponentName
import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.effects.MixerEffectState
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.resources.PlayerData
import java.util.concurrent.ExecutionException
import kotlinx.collections.immutable.PersistentMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class PlayerController(
    private val context: Context,
    lifecycle: Lifecycle,
    private val stateExtras: PlayerControllerExtensions
) : DefaultLifecycleObserver, PlayerData
{
    // Non-null only between onStart and onStop; onStop checks it to tell whether there is a
    // connection to release.
    private var controllerFuture: ListenableFuture<MediaController>? = null
    // Stays null until the future completes successfully, so play and pause calls made before that
    // or after onStop do nothing.
    private var player: MediaController? = null

    private val _isPlaying = MutableStateFlow(false)
    override val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // Added to the controller once it is connected, so isPlaying follows the session's playback
    // changes.
    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _isPlaying.value = isPlaying
        }
    }

    // Registering at construction means the owner needs no further call to start receiving
    // lifecycle events.
    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }

    // These read straight through to the shared extensions object, which the playback side
    // updates.
    override val currentlyPlayingNote: StateFlow<PlayerControllerExtensions.CurrentlyPlayingNote>
        get() = stateExtras.currentlyPlayingNote
    override val beatCounter: StateFlow<PlayerControllerExtensions.BeatCounter>
        get() = stateExtras.beatCounter
    override val playbackTimeNanos: StateFlow<Long>
        get() = stateExtras.playbackTimeNanos
    override val currentlyPlayingSceneKey: StateFlow<Long>
        get() = stateExtras.currentlyPlayingSceneKey
    override val mixerEffectStates: StateFlow<PersistentMap<Long, MixerEffectState>>
        get() = stateExtras.mixerEffectStates
    override val playerMetadata: PlayerMetadata?
        get() = stateExtras.playerMetadata

    fun play() {
        player?.play()
    }
    fun pause() {
        // Effect states are dropped before pausing, so none of them carries over into the next
        // playback.
        stateExtras.clearAllMixerEffectStates()
        player?.pause()
    }
    override fun setIsPlaying(isPlaying: Boolean) {
        if (isPlaying)
            play()
        else
            pause()
    }
    override fun setListeningToImmediateNotePlayback(isListening: Boolean, immediatePlaybackKey: Long?) {
        // Starting needs a key, so a start request with a null key matches neither branch and does
        // nothing; stopping with a null key removes every registered key.
        if (isListening && immediatePlaybackKey != null)
            stateExtras.startListeningToImmediateNotePlayback(immediatePlaybackKey)
        else if (!isListening)
            stateExtras.stopListeningToImmediateNotePlayback(immediatePlaybackKey)
    }

    override fun playNoteImmediately(note: Note) {
        stateExtras.playNoteImmediately(note)
    }
    override fun updateMixerEffectState(mixerEffectState: MixerEffectState) {
        stateExtras.updateMixerEffectState(mixerEffectState)
    }
    override fun clearMixerEffectState(effectKey: Long) {
        stateExtras.clearMixerEffectState(effectKey)
    }

    override fun synchronizeWithSystemNanos(referenceTimeNanos: Long) {
        stateExtras.synchronizeWithSystemNanos(referenceTimeNanos)
    }

    override fun restartPlayingNoteLine() {
        stateExtras.restartPlayingNoteLine()
    }
    override fun setTemporaryRhythm(rhythm: MultipleNoteLists?) {
        stateExtras.setTemporaryRhythm(rhythm)
    }

    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        val token = SessionToken(context, ComponentName(context, PlayerService::class.java))
        controllerFuture = MediaController.Builder(context, token).buildAsync()
        // The direct executor runs this on whichever thread completes the future; no thread switch
        // happens.
        controllerFuture?.addListener({
            try {
                player = controllerFuture?.get()?.apply {
                    // Seeds the flow with the current state, because onIsPlayingChanged only
                    // reports later changes.
                    _isPlaying.value = isPlaying
                    addListener(listener)
                }
            } catch (e: ExecutionException) {
                // Building the controller failed; the player is left unchanged
            }
        }, MoreExecutors.directExecutor())
    }

    override fun onStop(owner: LifecycleOwner) {
        controllerFuture?.let {
            // Releasing the future also releases the controller if it was already built.
            MediaController.releaseFuture(it)
            controllerFuture = null
            player = null
        }
        super.onStop(owner)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Detaching keeps the destroyed lifecycle from holding a reference to this controller.
        owner.lifecycle.removeObserver(this)
        super.onDestroy(owner)
    }
}
