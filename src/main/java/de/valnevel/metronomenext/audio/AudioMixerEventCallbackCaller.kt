/*
 * Gathers queued mixer events from an unbounded channel and, on its own max-priority thread, hands
 * each event to every registered callback once the event's start frame, shifted by that callback's
 * delay, is reached in wall-clock time. Registering, re-delaying and removing callbacks must run
 * on the main thread. These calls swap in a new immutable callback list, which the dispatch loop
 * reads, and they recompute the largest negative delay. Events are only delivered while a
 * FrameTimeConversion is set. stop replaces the channel, so senders must read queuedEventsChannel
 * again after a stop.
 */
package de.valnevel.metronomenext.audio

import android.os.Looper
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.math.max
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Class for handling NoteStartedListener, PositionUpdatedListener and MixerEffectStateUpdatedListener. */
class AudioMixerEventCallbackCaller(private val scope: CoroutineScope) {

    /**
     * Volatile because it is set from other threads but read by the dispatch loop on every tick;
     * while it is null, events pile up in the channel and none are delivered.
     */
    @Volatile
    private var frameTimeConversion: FrameTimeConversion? = null
    fun getFrameTimeConversion() = frameTimeConversion
    fun setFrameTimeConversion(frameTimeConversion: FrameTimeConversion?) {
        this.frameTimeConversion = frameTimeConversion
    }

    /**
     * A var because stop swaps in a new channel; unlimited capacity means a send never suspends.
     */
    private var _queuedEventsChannel = Channel<QueuedEvent>(Channel.UNLIMITED)
    val queuedEventsChannel: SendChannel<QueuedEvent> get() = _queuedEventsChannel
    private var job: Job? = null

    /**
     * Calling it again while a job exists does nothing; after stop has cleared job, a new loop is
     * launched.
     */
    fun start() {
        if (job == null)
            job = createEventCallbackJob()
    }

    /**
     * The finally block resets job and the channel even if cancelAndJoin is itself cancelled;
     * cancelling the old channel drops any events not yet received.
     */
    suspend fun stop() {
        try {
            job?.cancelAndJoin()
        } finally {
            job = null
            _queuedEventsChannel.cancel()
            _queuedEventsChannel = Channel(Channel.UNLIMITED)
        }
    }

    /**
     * Must run on the main thread because the callbacks setter checks for it; it cancels the loop
     * without waiting and closes the dispatcher thread.
     */
    fun destroy() {
        audioMixerEventCallbacks = persistentListOf()
        job?.cancel()
        eventCallbackDispatcher.close()
    }

    /**
     * The most negative callback delay as a positive number of milliseconds, or 0 if no delay is
     * negative; for example, delays 20, -15 and -40 give 40.
     */
    @Volatile
    var maxNegativeDelayInMillis = 0
        private set(value) {
            require(Looper.getMainLooper().isCurrentThread)
            field = value
        }

    /**
     * A persistent list, so the dispatch loop iterates a stable snapshot while the main thread
     * swaps in replacements.
     */
    @Volatile
    private var audioMixerEventCallbacks: PersistentList<AudioMixerEventCallback> = persistentListOf()
        set(value) {
            require(Looper.getMainLooper().isCurrentThread)
            field = value
        }

    /**
     * A single thread, so the loop's pending list and all callback invocations are never touched
     * concurrently.
     */
    private val eventCallbackDispatcher = Executors.newSingleThreadExecutor {
        val t = Thread(it)
        t.priority = Thread.MAX_PRIORITY
        t.name = "Note started callback dispatcher"
        t
    }.asCoroutineDispatcher()

    private fun createEventCallbackJob() = scope.launch(eventCallbackDispatcher) {
        // Each received event becomes one entry per callback registered at the moment it is
        // received; a callback added later never gets events received earlier.
        val queuedEvents = mutableListOf<EventCallbackAndQueuedEvent2>()
        while (isActive) {
            // Polls roughly every millisecond.
            delay(1L)
            frameTimeConversion?.let { conversion ->
                while (isActive) {
                    // Drains the channel without suspending; it stops when the channel is empty or
                    // closed.
                    val result = _queuedEventsChannel.tryReceive()
                    if (!result.isSuccess)
                        break
                    val queuedEvent = result.getOrNull()
                    // a received null element discards all pending events
                    if (queuedEvent == null) {
                        queuedEvents.clear()
                    } else {
                        for (cb in audioMixerEventCallbacks) {
                            queuedEvents.add(EventCallbackAndQueuedEvent2(cb, queuedEvent))
                        }
                    }
                }

                val nowInNanos = System.nanoTime()
                // An entry is due when its start frame is at or before the frame for now minus the
                // delay; with a 50 ms delay it fires 50 ms after the note's time, and with -20 ms
                // it fires 20 ms early. NoteQueued entries fire on the next tick regardless of
                // timing.
                val toBeCalled = queuedEvents.filter {
                    it.queuedEvent.startFrame <= conversion.nanosToFrames(nowInNanos - it.audioMixerEventCallback.delayInMillis * 1_000_000L) ||
                            it.audioMixerEventCallback.callbackWhen == AudioMixer.CallbackWhen.NoteQueued
                }

                for (event in toBeCalled) {
                    // The callback receives the event's own time in nanoseconds plus its delay
                    // converted to nanoseconds.
                    val nanoTime = conversion.frameToNanos(event.queuedEvent.startFrame)
                    event.audioMixerEventCallback.call(event.queuedEvent, nanoTime, event.audioMixerEventCallback.delayInMillis *  1_000_000L)
                }

                // Exactly the entries just called are removed, even if a delay changed meanwhile.
                queuedEvents.removeAll(toBeCalled)
            }
        }
    }

    fun registerNoteStartedListener(
        initialDelayInMillis: Int = 0,
        callbackWhen: AudioMixer.CallbackWhen,
        coroutineContext: CoroutineContext?,
        noteStartedListener: NoteStartedListener
    ) {
        val callback = AudioMixerNoteStartedCallback(
            initialDelayInMillis, noteStartedListener, callbackWhen, coroutineContext, scope)
        registerCallback(callback)
    }

    fun registerPositionUpdatedListener(
        initialDelayInMillis: Int = 0,
        callbackWhen: AudioMixer.CallbackWhen,
        coroutineContext: CoroutineContext?,
        positionUpdatedListener: PositionUpdatedListener
    ) {
        val callback = AudioMixerPositionUpdateCallback(
            initialDelayInMillis, positionUpdatedListener, callbackWhen, coroutineContext, scope)
        registerCallback(callback)
    }

    fun registerMixerEffectStateUpdatedListener(
        initialDelayInMillis: Int = 0,
        callbackWhen: AudioMixer.CallbackWhen,
        coroutineContext: CoroutineContext?,
        effectStateUpdatedListener: MixerEffectStateUpdatedListener
    ) {
        val callback = AudioMixerEffectStateUpdateCallback(
            initialDelayInMillis, effectStateUpdatedListener, callbackWhen, coroutineContext, scope)
        registerCallback(callback)
    }

    private fun registerCallback(callback: AudioMixerEventCallback) {
        audioMixerEventCallbacks = audioMixerEventCallbacks.builder().run {
            add(callback)
            build()
        }

        // Recomputed from the whole list after each add, so it always reflects the current minimum
        // delay.
        maxNegativeDelayInMillis = max(0, -(audioMixerEventCallbacks.minOfOrNull { it.delayInMillis } ?: 0))
    }

    fun changeNoteStartedListenerDelay(noteStartedListener: NoteStartedListener?, delayInMillis: Int) {
        // Matches by reference identity and takes only the first match; a listener that was never
        // registered is silently ignored.
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerNoteStartedCallback && it.noteStartedListener === noteStartedListener
        }
        if (callback != null)
            modifyCallbackDelay(callback, delayInMillis)
    }

    fun changePositionUpdatedListenerDelay(positionUpdatedListener: PositionUpdatedListener?, delayInMillis: Int) {
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerPositionUpdateCallback && it.positionUpdatedListener === positionUpdatedListener
        }
        if (callback != null)
            modifyCallbackDelay(callback, delayInMillis)
    }

    fun changeMixerEffectStateUpdatedListenerDelay(
        mixerEffectStateUpdatedListener: MixerEffectStateUpdatedListener?, delayInMillis: Int
    ) {
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerEffectStateUpdateCallback && it.effectStateUpdatedListener === mixerEffectStateUpdatedListener
        }
        if (callback != null)
            modifyCallbackDelay(callback, delayInMillis)
    }

    private fun modifyCallbackDelay(callback: AudioMixerEventCallback, delayInMillis: Int) {
        // Mutated in place rather than replacing the list, so the dispatch thread sees the new
        // delay on its next due check, including for entries already pending.
        callback.delayInMillis = delayInMillis
        maxNegativeDelayInMillis = max(0, -(audioMixerEventCallbacks.minOfOrNull { it.delayInMillis } ?: 0))
    }

    fun unregisterNoteStartedListener(noteStartedListener: NoteStartedListener?) {
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerNoteStartedCallback && it.noteStartedListener === noteStartedListener
        }
        if (callback != null)
            unregisterCallback(callback)
    }

    fun unregisterPositionUpdatedListener(positionUpdatedListener: PositionUpdatedListener?) {
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerPositionUpdateCallback && it.positionUpdatedListener === positionUpdatedListener
        }
        if (callback != null)
            unregisterCallback(callback)
    }

    fun unregisterMixerEffectStateUpdatedListener(effectStateUpdatedListener: MixerEffectStateUpdatedListener) {
        val callback = audioMixerEventCallbacks.firstOrNull {
            it is AudioMixerEffectStateUpdateCallback && it.effectStateUpdatedListener === effectStateUpdatedListener
        }
        if (callback != null)
            unregisterCallback(callback)
    }

    /**
     * Only the list is replaced; entries already paired in the loop's pending list still hold this
     * callback.
     */
    private fun unregisterCallback(callback: AudioMixerEventCallback) {
        audioMixerEventCallbacks = audioMixerEventCallbacks.builder().run {
            remove(callback)
            build()
        }
        maxNegativeDelayInMillis = max(0, -(audioMixerEventCallbacks.minOfOrNull { it.delayInMillis } ?: 0))
    }
}
