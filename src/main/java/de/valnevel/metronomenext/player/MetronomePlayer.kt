/*
 * Connects a Media3 `SimpleBasePlayer` to an `OboeMetronome` mixer. The constructor first pushes
 * the current rhythm, speed, volume, sound bank and effect settings into the mixer synchronously.
 * Main-thread coroutines then keep the mixer in step with the data flows. Mixer events go out to
 * the controller extensions and the vibrators, and reach the player state through two conflated
 * channels. Play and stop requests from Media3 increment `playId`, so a stop signal from an older
 * session is ignored. Release clears the callback, finalizes the mixer and cancels every
 * collector.
 */
package de.valnevel.metronomenext.player

import android.content.Context
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.audio.OboeMetronome
import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.effects.MixerEffectState
import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.inNormalizedUnits
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SoundsData
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine

/**
 * Only one playlist entry exists; media item calls replace its contents instead of adding entries.
 */
class MetronomePlayer(
    val context: Context,
    val playerControllerExtensions: PlayerControllerExtensions,
    val metronomeData: MetronomeData,
    val settingsData: SettingsData,
    private val scenesData: ScenesData,
    private val soundsData: SoundsData,
    private val vibrator: VibratingNote,
    private val immediateVibrator: VibratingNote,
    parentScope: CoroutineScope
) : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * Incremented before every `mixer.play` call, both here and in `restartPlayingNoteLine`. Stop
     * signals carry the id they were issued for. Example: play as 3, restart as 4; a later stop
     * signal for 3 fails the check in the stop loop and is dropped.
     */
    var playId: Long = 0L
        private set

    /**
     * The new Job is a child of the parent's job, so cancelling the parent also cancels this
     * scope. Cancelling this scope in `handleRelease` leaves the parent running.
     */
    private val scope: CoroutineScope = CoroutineScope(
        parentScope.coroutineContext + Job(parentScope.coroutineContext.job) + CoroutineName("MetronomePlayer")
    )

    /**
     * The mixer's listeners may run on another thread. The state is changed on the main thread,
     * where handleSetPlayWhenReady changes it too, and invalidateState runs only from the
     * main-thread collector below.
     */
    val mixer = OboeMetronome(
        onIsPlayingChanged = { isPlaying -> scope.launch(Dispatchers.Main) {
            // Playback state is only ever set here, so `STATE_READY` and `STATE_ENDED` follow the
            // mixer's own report, not the play request.
            state = state.buildUpon()
                .setPlaybackState(if (isPlaying) STATE_READY else STATE_ENDED)
                .build()
            if (!isPlaying) {
                // On stop the current note is reset with `Long.MAX_VALUE` as key and scene, the
                // same value used as the scene key when no scene is active.
                playerControllerExtensions.setCurrentNote(
                    Long.MAX_VALUE,
                    -1L,
                    0L,
                    Long.MAX_VALUE
                )
            }
            // The state was changed without notifying listeners. The invalidate loop in `init`
            // calls `invalidateState` for this, and the conflated channel merges bursts of changes
            // into one call.
            invalidateChannel.trySend(true)
        } },
        noteStartedListener2 = { noteKey, ticksPerSecond, _, _, _ ->
            if (settingsData.vibrationEnabled.value) {
                // If the key does not match a note in the current rhythm, the note gets no
                // vibration.
                val note = metronomeData.rhythm.value.getByKey(noteKey)
                if (note != null) {
                    // The note's normalized length counts as ticks, and ticks divided by ticks per
                    // second gives seconds. Example: 24 units at 48 ticks per second is 24 × 1e9 /
                    // 48 = 500,000,000 ns.
                    val durationInNanoseconds =
                        (note.duration.inNormalizedUnits() * 1_000_000_000L / ticksPerSecond).roundToLong()
                    vibrator.vibrate(note, durationInNanoseconds)
                }
            }
        },
        noteStartedListener = { noteKey, _, cycle, positionInCycle, sceneKey ->
            playerControllerExtensions.setCurrentNote(
                noteKey,
                cycle,
                positionInCycle,
                sceneKey
            )
        },
        noteLinePositionUpdateListener = object : OboeMetronome.NoteLinePositionUpdateListener {
            // Beat duration is read when each update arrives, so a changed beat type applies to
            // the very next update.
            override fun onPositionUpdate(
                positionInterval: Long,
                ticksPerSecond: Float,
                noteLineCycle: Long,
                noteLinePosition: Long,
                sceneKey: Long
            ) {
                // only report positions which fall on a beat
                if (noteLinePosition % metronomeData.beatDurationType.value.inNormalizedUnits() == 0L) {
                    // The BPM reported here comes from the stored data, not from the
                    // `ticksPerSecond` passed to this callback.
                    val bpm = metronomeData.run {
                        Bpm(beatsPerMinute.value, beatDurationType.value)
                    }
                    // The timestamp is taken when the callback runs, not when the beat sounds.
                    playerControllerExtensions.setCurrentBeat(
                        noteLineCycle,
                        noteLinePosition.toInt(),
                        bpm,
                        System.nanoTime(),
                        sceneKey
                    )
                }
            }
        },
        playbackTimeUpdateListener = object : OboeMetronome.PlaybackTimeUpdateListener {
            override fun onPlaybackTimeUpdate(
                playbackTimeNanos: Long,
                intervalNanos: Long,
                index: Long
            ) {
                // Only the time is forwarded; the interval and index are dropped.
                playerControllerExtensions.setPlaybackTime(playbackTimeNanos)
            }
        },
        speedChangeListener = object: OboeMetronome.SpeedChangeListener {
            override fun onSpeedChange(ticksPerSecond: Float, sceneKey: Long) {
                // Speed changes made inside the mixer are written back to the data. If
                // `beatsPerMinute` changes, the speed collector in `init` sends the converted
                // value back to the mixer.
                metronomeData.setBeatsPerMinute(
                    bpmFromTicksPerSecond(ticksPerSecond, fixedDuration = metronomeData.beatDurationType.value)
                )
            }
        },
        noteListStoppedListener = object: OboeMetronome.NoteListStoppedListener {
            override fun onNoteListStopped(playId: Long, sceneKey: Long) {
                // Only the most recent id is kept until the stop loop reads it. That loop compares
                // it with the current `playId`.
                stopSignalChannel.trySend(playId)
            }
        },
        effectChangeListener = object : OboeMetronome.EffectChangeListener {
            override fun onEffectChange(
                effectId: Long,
                isAtLimit: Boolean,
                isInInvalidState: Boolean,
                nextUpdateInCycles: Long,
                startInCycles: Long,
                stopInCycles: Long,
                isCleared: Boolean
            ) {
                // A cleared effect is removed from the extensions instead of being stored with
                // stale limits.
                if (isCleared) {
                    playerControllerExtensions.clearMixerEffectState(effectId)
                    return
                }
                playerControllerExtensions.updateMixerEffectState(
                    MixerEffectState(
                        effectId, isAtLimit, isInInvalidState,
                        nextUpdateInCycles, startInCycles, stopInCycles
                    )
                )
            }
        }
    )

    /**
     * These callbacks are registered in `init` and unregistered first in `handleRelease`.
     */
    private val controllerExtensionCallbacks = object : PlayerControllerExtensions.PlayerCallbacks {
        override fun onAppInForeground() {
            mixer.setHighAlertMode(true)
            // Delays are given in milliseconds and the mixer takes nanoseconds. Example: 50 ms
            // becomes 50,000,000 ns.
            mixer.listenToNoteStartedEvents(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToNotePositionUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToEffectStatusUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToPlaybackTimeUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
        }

        override fun onAppInBackground() {
            mixer.setHighAlertMode(false)
            mixer.stopListingToNoteStartedEvents()
            mixer.stopListingToNoteLinePositionUpdates()
            mixer.stopListeningToEffectStatusUpdates()
            mixer.stopListeningToPlaybackTimeUpdates()
        }

        override fun synchronizeWithSystemNanos(referenceTimeNanos: Long) {
            // Only the beat length in normalized units is passed to the mixer.
            mixer.synchronizeNoteList(metronomeData.beatDurationType.value.inNormalizedUnits())
        }

        override fun restartPlayingNoteLine() {
            // Nothing happens when stopped. When playing, a new id makes stop signals from the
            // previous session stale.
            if (mixer.isPlaying()) {
                playId += 1
                mixer.play(playId)
            }
        }

        override fun startListeningToImmediateNotePlayback() {
            mixer.listenToImmediatePlaybackNotes()
        }
        override fun stopListeningToImmediateNotePlayback() {
            mixer.stopListeningToImmediatePlaybackNotes()
        }
        override fun playImmediateNote(note: Note) {
            mixer.playNoteImmediately(note.type.ordinal, note.volume)
            if (settingsData.vibrationEnabled.value) {
                // 1,000,000 × 1,000,000 ns equals 1,000 seconds, the duration handed to the
                // immediate vibrator.
                immediateVibrator.vibrate(note, 1_000_000L * 1_000_000L)
            }
        }
        // Each read queries the mixer again, so the values reflect its current audio setup.
        override val metadata: PlayerMetadata
            get() = PlayerMetadata(mixer.getSampleRate(), mixer.getAudioApi(), mixer.getLatencyInMillis())
    }

    /**
     * Only these commands are advertised, so Media3 exposes no seeking or speed controls for this
     * player.
     */
    private val commands: Player.Commands = Player.Commands.Builder().addAll(
        COMMAND_PLAY_PAUSE,
        COMMAND_STOP,
        COMMAND_RELEASE,
        COMMAND_GET_CURRENT_MEDIA_ITEM,
        COMMAND_GET_METADATA,
        COMMAND_CHANGE_MEDIA_ITEMS
    ).build()

    private var mediaItemData: MediaItemData = createInitialMediaItem()

    /**
     * No playback state is set here. It stays at the builder default until `onIsPlayingChanged`
     * sets READY or ENDED. Although `playWhenReady` starts as true, the mixer only plays after
     * `handleSetPlayWhenReady`.
     */
    private var state: State =
        State.Builder()
            .setAvailableCommands(commands)
            .setPlayWhenReady(true, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlaylist(listOf(mediaItemData))
            .setCurrentMediaItemIndex(0)
            .build()

    /**
     * Conflated channels hold only the newest value, so `trySend` from mixer callbacks never has
     * to wait for a consumer.
     */
    private val stopSignalChannel = Channel<Long>(Channel.CONFLATED)
    private val invalidateChannel = Channel<Boolean>(Channel.CONFLATED)

    init {
        // This picks up an immediate-note listening request made before the player existed.
        if (playerControllerExtensions.isListeningToImmediateNotes())
            mixer.listenToImmediatePlaybackNotes()
        playerControllerExtensions.setPlayerCallback(controllerExtensionCallbacks)
        // Mirrors `onAppInForeground`, because no foreground callback fires for a state that was
        // already active at construction.
        if (playerControllerExtensions.isAppInForeground) {
            mixer.setHighAlertMode(true)
            mixer.listenToNoteStartedEvents(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToNotePositionUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToEffectStatusUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
            mixer.listenToPlaybackTimeUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
        }
        // Speed-change events are only requested while an effect that changes speed exists. The
        // collector on `mixerEffects` toggles this later.
        if (hasActiveSpeedChangingEffect(metronomeData.mixerEffects.value))
            mixer.listenToSpeedChangeUpdates((settingsData.visualDelayInMillis.value * 1_000_000L))
        // Only the stop listener gets a delay clamped at zero. Example: -20 ms becomes 0 here,
        // while the other listeners receive -20,000,000 ns.
        if (hasStopPlaybackEffect(metronomeData.mixerEffects.value))
            mixer.listenToNoteListStoppedUpdates(
                (settingsData.visualDelayInMillis.value * 1_000_000L).coerceAtLeast(0L)
            )
        if (settingsData.vibrationEnabled.value)
            mixer.listenToNoteStartedEvents2(settingsData.vibrationDelayMillis.value * 1_000_000L)

        // These setters run before any collector starts, so the mixer has a full configuration as
        // soon as construction returns.
        mixer.setSpeed(
            ticksPerSecond = metronomeData.run {
                Bpm(beatsPerMinute.value, beatDurationType.value).toTicksPerSecond()
            }
        )

        mixer.setVolume(volumeScaling(metronomeData.mixerEffects.value))

        // 100,000,000 ns is 100 ms between playback time updates.
        mixer.setPlaybackTimeStampPeriod(
            durationNanos = 100_000_000
        )

        // Updates arrive every 1/24 of a quarter note (integer division). The position listener
        // then keeps only those on a beat.
        mixer.setNoteLists(
            NoteListDefinitionForOboeMetronome(metronomeData.rhythm.value),
            sceneKey = scenesData.activeScene.value?.key ?: Long.MAX_VALUE,
            positionUpdateIntervalInTicks = NoteDuration.Quarter.inNormalizedUnits() / 24
        )
        // `runBlocking` holds the constructing thread until the sound bank is converted and
        // loaded, so the mixer has sounds before the first play.
        runBlocking {
            val (sampleRates, soundBank) = soundsData.activeSoundBank.value.toSampleRatesAndFloatArrays(context)
            mixer.setSoundBank(sampleRates, soundBank)
        }

        mixer.setEffects(
            EffectListDefinitionForOboeMetronome(
                metronomeData.mixerEffects.value,
                Bpm(metronomeData.beatsPerMinute.value, metronomeData.beatDurationType.value),
                metronomeData.beatsPerMinuteLimits.value, metronomeData.beatsPerMinuteStep.value
            )
        )

        // `combine` waits until all three flows have a value, then re-sends note lists on any
        // change. A non-null temporary rhythm replaces the stored rhythm.
        scope.launch(Dispatchers.Main) {
            combine(
                metronomeData.rhythm,
                playerControllerExtensions.temporaryRhythm,
                scenesData.activeScene
            ) { rhythm, temporaryRhythm, scene ->
                    mixer.setNoteLists(
                        NoteListDefinitionForOboeMetronome(temporaryRhythm ?: rhythm),
                        sceneKey = scene?.key ?: Long.MAX_VALUE,
                        positionUpdateIntervalInTicks = NoteDuration.Quarter.inNormalizedUnits() / 24
                    )
            }.collect()
        }
        // Converts beats per minute and beat type into ticks per second whenever either one
        // changes.
        scope.launch(Dispatchers.Main) {
            combine(
                metronomeData.beatDurationType,
                metronomeData.beatsPerMinute
            ) { beatDurationType, beatsPerMinute ->
                mixer.setSpeed(Bpm(beatsPerMinute, beatDurationType).toTicksPerSecond())
            }.collect()
        }

        scope.launch(Dispatchers.Main) {
            // Re-registers listeners with the new delay. When the app is in the background, the
            // foreground listeners stay off.
            settingsData.visualDelayInMillis.collect {
                val visualDelayInNanos = it * 1_000_000L
                if (playerControllerExtensions.isAppInForeground) {
                    mixer.listenToNoteStartedEvents(visualDelayInNanos)
                    mixer.listenToNotePositionUpdates(visualDelayInNanos)
                    mixer.listenToEffectStatusUpdates(visualDelayInNanos)
                    mixer.listenToPlaybackTimeUpdates(visualDelayInNanos)
                }
                if (hasActiveSpeedChangingEffect(metronomeData.mixerEffects.value))
                    mixer.listenToSpeedChangeUpdates(visualDelayInNanos)
                if (hasStopPlaybackEffect(metronomeData.mixerEffects.value))
                    mixer.listenToNoteListStoppedUpdates(visualDelayInNanos.coerceAtLeast(0L))
            }
        }

        // Enabling vibration subscribes to the second note event with the vibration delay;
        // disabling it unsubscribes.
        scope.launch(Dispatchers.Main) {
            combine(
                settingsData.vibrationEnabled,
                settingsData.vibrationDelayMillis
            ) { enabled, delayMillis ->
                if (enabled)
                    mixer.listenToNoteStartedEvents2(delayMillis * 1_000_000L)
                else
                    mixer.stopListingToNoteStartedEvents2()
            }.collect()
        }

        // The effect list is rebuilt whenever effects, tempo, beat type, limits or step change,
        // because each of these goes into its definition.
        scope.launch(Dispatchers.Main) {
            combine(
                metronomeData.mixerEffects,
                metronomeData.beatsPerMinute,
                metronomeData.beatDurationType,
                metronomeData.beatsPerMinuteLimits,
                metronomeData.beatsPerMinuteStep
            ) { effectList, beatsPerMinute, beatDurationType, bpmLimits, bpmStep ->
                mixer.setEffects(
                    EffectListDefinitionForOboeMetronome(
                        effectList,
                        Bpm(beatsPerMinute, beatDurationType),
                        bpmLimits, bpmStep
                    )
                )
            }.collect()
        }

        // Volume and the two effect-dependent listeners follow the effect list. Each one is
        // switched on or off on every emission.
        scope.launch(Dispatchers.Main) {
            metronomeData.mixerEffects.collect {
                mixer.setVolume(volumeScaling(it))

                val hasSpeedChanging = hasActiveSpeedChangingEffect(it)
                if (hasSpeedChanging)
                    mixer.listenToSpeedChangeUpdates(settingsData.visualDelayInMillis.value * 1_000_000L)
                else
                    mixer.stopListeningToSpeedChangeUpdates()

                val hasStopPlayback = hasStopPlaybackEffect(it)
                if (hasStopPlayback)
                    mixer.listenToNoteListStoppedUpdates(
                        (settingsData.visualDelayInMillis.value * 1_000_000L).coerceAtLeast(0L)
                    )
                else
                    mixer.stopListeningToNoteListStoppedUpdates()
            }
        }

        /** Change soundbank whenever needed. */
        scope.launch(Dispatchers.Main) {
            // The conversion runs on the main dispatcher, inside the collecting coroutine.
            soundsData.activeSoundBank.collect { sounds ->
                val (sampleRates, soundBank) = sounds.toSampleRatesAndFloatArrays(context)
                mixer.setSoundBank(sampleRates, soundBank)
            }
        }

        scope.launch(Dispatchers.Main) {
            // The loop runs until the scope is cancelled. `stop()` goes through `SimpleBasePlayer`
            // to `handleStop`.
            for (stopPlayId in stopSignalChannel) {
                // only stop if the signal belongs to the current play session
                if (stopPlayId == playId) {
                    stop()
                }
            }
        }

        scope.launch(Dispatchers.Main) {
            // `invalidateState` makes `SimpleBasePlayer` read `getState` again and notify
            // listeners of any differences.
            for (invalidate in invalidateChannel) {
                if (invalidate)
                    invalidateState()
            }
        }
    }

    /**
     * Returns the cached state. Every handler replaces this object instead of mutating it.
     */
    override fun getState(): State {
        return state
    }

    /**
     * Only `playWhenReady` changes here. Playback state follows later through the mixer's
     * `onIsPlayingChanged` callback.
     */
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
        state =
            if (playWhenReady) {
                playId += 1
                mixer.play(playId)
                state.buildUpon()
                    .setPlayWhenReady(true, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    .build()

            } else {
                // No `playId` increment on stop, so a stop signal for the current session still
                // matches after this.
                mixer.stop()
                state
                    .buildUpon()
                    .setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                    .build()
            }
        return Futures.immediateVoidFuture()
    }

    override fun handleStop(): ListenableFuture<*> {
        mixer.stop()
        state = state.buildUpon().setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build()
        return Futures.immediateVoidFuture()
    }

    /**
     * With the callback cleared first, extension calls no longer reach the mixer once `finalize`
     * has run. Cancelling the scope then ends every collector and channel loop.
     */
    override fun handleRelease(): ListenableFuture<*> {
        playerControllerExtensions.clearPlayerCallback()
        mixer.finalize()
        state = state.buildUpon().setPlayWhenReady(false, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST).build()
        scope.cancel()
        return Futures.immediateVoidFuture()
    }

    /**
     * The index is ignored and only the first item is used. An empty list leaves the state
     * unchanged.
     */
    override fun handleAddMediaItems(index: Int, mediaItems: List<MediaItem>): ListenableFuture<*> {
        updateMediaItem(mediaItems.getOrNull(0))
        return Futures.immediateVoidFuture()
    }

    override fun handleReplaceMediaItems(
        fromIndex: Int,
        toIndex: Int,
        mediaItems: List<MediaItem>
    ): ListenableFuture<*> {
        updateMediaItem(mediaItems.getOrNull(0))
        return Futures.immediateVoidFuture()
    }

    /**
     * A null item does nothing. Otherwise the single playlist entry keeps its uid and takes the
     * new item.
     */
    private fun updateMediaItem(mediaItem: MediaItem?) {
        mediaItem?.let { mItem ->
            mediaItemData = mediaItemData
                .buildUpon()
                .setMediaItem(mItem)
                .build()
            state = state
                .buildUpon()
                .setPlaylist(listOf(mediaItemData))
                .build()
        }
    }

    /**
     * The entry uid "track" and media id "test" are fixed. Only the title comes from resources.
     */
    private fun createInitialMediaItem(): MediaItemData {
        return MediaItemData.Builder("track")
            .setMediaItem(
                MediaItem.Builder()
                    .setMediaId("test")
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(context.getString(R.string.metronome))
                            .setDisplayTitle(context.getString(R.string.metronome))
                            .setDescription("")
                            .setArtist("")
                            .setAlbumArtist("")
                            .setAlbumTitle("")
                            .setSubtitle("")
                            .setDurationMs(null)
                            .build()
                    )
                    .build()
            )
            .build()
    }
}
