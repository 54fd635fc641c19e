/*
 * Does the same job as the note-started callback, but for position updates: only QueuedSubBeat
 * events reach the PositionUpdatedListener, either synchronously in call or through a coroutine
 * launched on the given scope and context.
 */
package de.valnevel.metronomenext.audio

import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class AudioMixerPositionUpdateCallback(
    delayInMillis: Int,
    val positionUpdatedListener: PositionUpdatedListener,
    override val callbackWhen: AudioMixer.CallbackWhen,
    private val coroutineContext: CoroutineContext?,
    private val coroutineScope: CoroutineScope?
) : AudioMixerEventCallback {

    /**
     * Written only on the main thread; volatile so other threads that read it see the latest
     * value.
     */
    @Volatile
    override var delayInMillis = delayInMillis
        set(value) {
            require(Looper.getMainLooper().isCurrentThread)
            field = value
        }

    override fun call(
        event: QueuedEvent,
        startTimeNanos: Long,
        callbackDelayInNanos: Long
    ) {
        // Note events fall through both branches, so a QueuedNote triggers nothing here.
        if (coroutineContext == null && event is QueuedSubBeat) {
            positionUpdatedListener.onPositionUpdated(
                startTimeNanos,
                event.bpm,
                event.numSubBeatsPerBeat,
                event.noteLineCycle,
                event.noteLinePositionNormalizedUnits,
                callbackDelayInNanos,
                event.sceneKey
            )
        } else if (coroutineContext != null && event is QueuedSubBeat) {
            // With a null scope no update is sent; otherwise the listener runs asynchronously and
            // call returns without waiting.
            coroutineScope?.launch(coroutineContext) {
                positionUpdatedListener.onPositionUpdated(
                    startTimeNanos,
                    event.bpm,
                    event.numSubBeatsPerBeat,
                    event.noteLineCycle,
                    event.noteLinePositionNormalizedUnits,
                    callbackDelayInNanos,
                    event.sceneKey
                )
            }
        }
    }
}
