/*
 * Forwards queued events to a NoteStartedListener, passing on only QueuedNote events and ignoring
 * every other kind. Delivery happens either directly on the thread that invokes call or, when a
 * coroutine context is given, in a coroutine launched on the given scope with that context.
 */
package de.valnevel.metronomenext.audio

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class AudioMixerNoteStartedCallback(
    delayInMillis: Int,
    val noteStartedListener: NoteStartedListener,
    override val callbackWhen: AudioMixer.CallbackWhen,
    private val coroutineContext: CoroutineContext?,
    private val coroutineScope:CoroutineScope?
) : AudioMixerEventCallback {

    /**
     * Volatile so that a value set on the main thread is visible to any other thread that reads
     * it.
     */
    @Volatile
    override var delayInMillis = delayInMillis
        set(value) {
            // Setting the delay from any thread other than the main thread fails with
            // IllegalArgumentException.
            require(Looper.getMainLooper().isCurrentThread())
            field = value
        }

    override fun call(
        event: QueuedEvent,
        startTimeNanos: Long,
        callbackDelayInNanos: Long
    ) {
        if (coroutineContext == null && event is QueuedNote) {
            noteStartedListener.onNoteStarted(
                note = event.note,
                noteStartedTimeNanos = startTimeNanos,
                bpm = event.bpm,
                noteLineCycle = event.noteLineCycle,
                noteLinePositionNormalizedUnits = event.noteLinePositionNormalizedUnits,
                predictedNormalizedUnitsUntilNextNoteStarts = event.predictedNormalizedUnitsUntilNextNoteStarts,
                callbackDelayNanos = callbackDelayInNanos,
                sceneKey = event.sceneKey
            )
        } else if (coroutineContext != null && event is QueuedNote){
            // If the scope is null, the note is not delivered at all; otherwise the listener runs
            // later and call returns without waiting for it.
            coroutineScope?.launch(coroutineContext) {
                noteStartedListener.onNoteStarted(
                    note = event.note,
                    noteStartedTimeNanos = startTimeNanos,
                    bpm = event.bpm,
                    noteLineCycle = event.noteLineCycle,
                    noteLinePositionNormalizedUnits = event.noteLinePositionNormalizedUnits,
                    predictedNormalizedUnitsUntilNextNoteStarts = event.predictedNormalizedUnitsUntilNextNoteStarts,
                    callbackDelayNanos = callbackDelayInNanos,
                    sceneKey = event.sceneKey
                )
            }
        }
    }
}
