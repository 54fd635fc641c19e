package de.valnevel.metronomenext.audio

import android.content.Context
import de.valnevel.metronomenext.misc.bpmToSeconds
import de.valnevel.metronomenext.notes.AudioMixerEvent
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDatabase
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.notes.noteDurationNormalizedUnitsToSeconds
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

private const val IMMEDIATE_PLAYBACK_CHANNEL_CAPACITY = 32

/**
 * Mix queued notes to a buffer.
 * @param mixingBuffer Buffer in which all samples are mixed.
 * @param nextFrameToMix The first frame which should be mixed into the buffer.
 * @param numSamples Number of samples in the buffer which should be mixed into the buffer.,
 * @param queuedNotes List of all notes which needs to go into the buffer.
 */
private fun mixQueuedNotes(
    mixingBuffer: FloatArray,
    nextFrameToMix: Long,
    numSamples: Int,
    queuedNotes: ArrayList<QueuedNoteToMix>
) {
    queuedNotes.onEach { queuedNote ->     // for each queued note
        val startMixingIndex = (nextFrameToMix - queuedNote.startFrame).toInt()
            .coerceAtLeast(0)  // index of queued note to mix
        // A note that starts inside this buffer is placed at its offset. With startFrame 1300 and
        // nextFrameToMix 1200, it begins at buffer index 100 and note sample 0.
        val startBufferIndex = (queuedNote.startFrame - nextFrameToMix).toInt()
            .coerceAtLeast(0)  // index of buffer to mix
        val samples = queuedNote.samples       // queued samples
        val volume = queuedNote.volume         // volume of note
        // This is clamped at zero, so a note that starts after this buffer or has already played
        // out adds nothing.
        val numSamplesToMix =
            min(numSamples - startBufferIndex, samples.size - startMixingIndex).coerceAtLeast(0)
        for (i in 0 until numSamplesToMix) { // fill buffer with samples
            // Notes are summed into the buffer, so overlapping notes add up. No limiting is
            // applied here.
            mixingBuffer[startBufferIndex + i] += samples[startMixingIndex + i] * volume
        }
    }
}

/**
 * Figure out which event needs to be added for queueing.
 * @param nextEventInfo Next event information (event index and frame, as well as note line cycle).
 * @param alreadyQueuedFrames Up to which position we already have queued the events (exclusive).
 * @param numFramesToQueue Number of frames that should be additonally queues.
 * @param sampleRate Sample rate in Hz.
 * @param samples Waveform samples of the audio data.
 * @param settings Metronome playback settings of current scene.
 * @param onSettingsChanged Is called when the settings change due to a MixerEffect.
 * @param onMixerEffectStateChanged Is called when the state of a mixer effect has changed.
 * @param onEventQueued Is called when an event is queued up for playing.
 * @return Updated NextEventInfo2 or null if a mixer effect stopped the playback.
 */
private fun ArrayList<QueuedNoteToMix>.queueNextEvents(
    nextEventInfo: NextEventInfo2,
    alreadyQueuedFrames: Long,
    numFramesToQueue: Long,
    sampleRate: Int,
    samples: Map<NoteType, FloatArray>,
    settings: MixerSettings,
    onSettingsChanged: (newSettings: MixerSettings) -> Unit,
    onMixerEffectStateChanged: (state: QueuedEffectState) -> Unit,
    onEventQueued: (queuedEvent: QueuedEvent) -> Unit,
): NextEventInfo2? {
    // With an empty list the wrap to index 0 below could not find any event, so this fails early
    // with IllegalArgumentException.
    require(settings.eventList.isNotEmpty())
    // This stays null until an effect changes the bpm. Later cycles in the same call then read the
    // modified copy.
    var currentSettings: MixerSettings? = null  // will be != null if a mixer effect has modified it

    var nextEventIndex = nextEventInfo.nextEventIndex
    var currentEventFrame = nextEventInfo.nextEventFrame
    var currentNoteLineCycle = nextEventInfo.noteLineCycle

    var stopPlayback = false

    // queue events up to alreadyQueuedFrames plus numFramesToQueue.
    while (currentEventFrame < alreadyQueuedFrames + numFramesToQueue) {
        // Running past the last event starts a new note line cycle. Effects are asked only once
        // per cycle, at this point.
        if (nextEventIndex >= settings.eventList.size) {
            currentNoteLineCycle += 1L

            // At the start of a new cycle, the mixer effects can stop the playback or modify
            // the bpm. State changes are reported with the frame of the next event.
            settings.mixerEffects.forEach { mixerEffect ->
                stopPlayback = stopPlayback || mixerEffect.stopPlayback(currentNoteLineCycle) { state ->
                    onMixerEffectStateChanged(QueuedEffectState(state, currentEventFrame))
                }
                // Bpm changes chain: each effect gets the bpm as already changed by the effects
                // before it.
                if (!stopPlayback) {
                    val newBpm = mixerEffect.modifyBpm(
                        bpm = (currentSettings ?: settings).bpm,
                        noteLineCycle = currentNoteLineCycle,
                        bpmLimits = (currentSettings ?: settings).bpmLimits,
                        bpmStep = (currentSettings ?: settings).bpmStep
                    ) { state ->
                        onMixerEffectStateChanged(QueuedEffectState(state, currentEventFrame))
                    }
                    if (newBpm != null) {
                        if (currentSettings != null)
                            currentSettings = currentSettings!!.copy(bpm = newBpm)
                        else
                            currentSettings = settings.copy(bpm = newBpm)
                    }
                }
            }

            nextEventIndex = 0
        }
        // On a stop, the event at currentEventFrame is not queued.
        if (stopPlayback)
            break

        val event = (currentSettings ?: settings).eventList[nextEventIndex]
        queueSingleEvent(
            event = event,
            eventFrame = currentEventFrame,
            noteLineCycle = currentNoteLineCycle,
            samples = samples,
            settings = currentSettings ?: settings,
            onMixerEffectStateChanged = onMixerEffectStateChanged,
            onEventQueued = onEventQueued
        )
        // Each step is rounded to whole frames on its own, so rounding differences add up from
        // event to event.
        currentEventFrame += (noteDurationNormalizedUnitsToSeconds(
            event.timeUntilNextEvent,
            (currentSettings ?: settings).bpm.bpmQuarter
        ) * sampleRate).roundToInt()
        nextEventIndex += 1
    }

    // Report the settings as modified by the mixer effects.
    if (currentSettings != null)
        // This is called once with the final settings, even if several cycles changed the bpm. It
        // still runs when playback was stopped.
        onSettingsChanged(currentSettings)

    if (stopPlayback)
        return null

    // The returned index may equal eventList.size; the next call wraps it to 0 and counts a new
    // cycle.
    return NextEventInfo2(
        nextEventIndex = nextEventIndex,
        nextEventFrame = currentEventFrame,
        noteLineCycle = currentNoteLineCycle
    )

}

/**
 * Queue a single event.
 * @param event Event which should be queued.
 * @param eventFrame Frame position of event inside the playback.
 * @param noteLineCycle Cycle through note lines.
 * @param samples Audio data samples.
 * @param settings Current metronome settings.
 * @param onMixerEffectStateChanged Is called when a mixer effect changes state.
 * @param onEventQueued Is called when an event get scheduled.
 */
private fun ArrayList<QueuedNoteToMix>.queueSingleEvent(
    event: AudioMixerEvent,
    eventFrame: Long,
    noteLineCycle: Long,
    samples: Map<NoteType, FloatArray>,
    settings: MixerSettings,
    onMixerEffectStateChanged: (QueuedEffectState) -> Unit,
    onEventQueued: (QueuedEvent) -> Unit,
) {
    val initialNote = event.note

    // Effects are applied in list order, and each sees the note as changed by the previous ones. A
    // null result keeps the current note.
    val fullNote = initialNote?.let { note ->
        var modifiedNote: Note = note
        settings.mixerEffects.forEach { mixerEffect ->
            mixerEffect.modifyNote(modifiedNote, noteLineCycle) { state ->
                onMixerEffectStateChanged(QueuedEffectState(state, eventFrame))
            }?.let {
                modifiedNote = it
            }
        }
        modifiedNote
    }

    if (fullNote != null)
        add(
            QueuedNoteToMix(
                startFrame = eventFrame,
                samples = samples[fullNote.type]!!,
                volume = fullNote.volume,
            )
        )
    // Events without a note are reported as sub-beats for position updates and add no sound.
    val queuedEvent: QueuedEvent = if (fullNote == null) {
        QueuedSubBeat(
            startFrame = eventFrame,
            bpm = settings.bpm,
            numSubBeatsPerBeat = settings.numSubBeatsPerBeat,
            noteLineCycle = noteLineCycle,
            noteLinePositionNormalizedUnits = event.position,
            predictedNormalizedUnitsUntilNextNoteStarts = event.timeUntilNextNote,
            sceneKey = settings.sceneKey
        )
    } else {
        QueuedNote(
            note = fullNote,
            startFrame = eventFrame,
            bpm = settings.bpm,
            numSubBeatsPerBeat = settings.numSubBeatsPerBeat,
            noteLineCycle = noteLineCycle,
            noteLinePositionNormalizedUnits = event.position,
            predictedNormalizedUnitsUntilNextNoteStarts = event.timeUntilNextNote,
            sceneKey = settings.sceneKey
        )
    }
    onEventQueued(queuedEvent)
}

/**
 * Synchronize internally played back event with system clock.
 * This method realigns the next event frame to the reference time. Events which then lie before
 * the already queued frames are queued right at the end of the already queued frames.
 * @param referenceTimeNanos Reference time in nanoseconds, usually the time of the reference note,
 *   which already contains latency calculation.
 * @param nextEventInfo Next event information (event index and frame, as well as note line cycle).
 * @param settings Current metronome settings.
 * @param sampleRate Sample rate in Hz.
 * @param alreadyQueuedFrames Up to which position we already have queued the events (exclusive).
 * @param frameTimeConversion Class which converts frames to appropriate system times.
 *   This is needed to calculate our position with respect to reality and to add notes accordingly
 *   to our queue.
 * @param samples Waveform samples of the audio data.
 * @param onMixerEffectStateChanged Is called when the state of a mixer effect changes.
 * @param onEventQueued Is called if a new event got queued.
 * @return Updated next event information. If the event list is empty, the input nextEventInfo is
 *   returned.
 */
private fun ArrayList<QueuedNoteToMix>.synchronizeWithSystemNanos(
    referenceTimeNanos: Long,
    nextEventInfo: NextEventInfo2,
    settings: MixerSettings,
    sampleRate: Int,
    alreadyQueuedFrames: Long,
    frameTimeConversion: FrameTimeConversion,
    samples: Map<NoteType, FloatArray>,
    onMixerEffectStateChanged: (state: QueuedEffectState) -> Unit,
    onEventQueued: (event: QueuedEvent) -> Unit,
): NextEventInfo2 {
    // With no events there is nothing to align to, and indexing below would fail.
    if (settings.eventList.isEmpty())
        return nextEventInfo

    val bpmInSeconds = bpmToSeconds(settings.bpm.beatsPerMinute)
    val bpmQuarter = settings.bpm.bpmQuarter

    var nextEventIndex = nextEventInfo.nextEventIndex
    var nextEventFrame = nextEventInfo.nextEventFrame
    var noteLineCycle = nextEventInfo.noteLineCycle

    // frame corresponding to the reference time
    val nextReferenceFrame = frameTimeConversion.nanosToFrames(referenceTimeNanos)

    val bpmInQuarterInFrames = (bpmInSeconds * sampleRate).roundToInt()

    // Frame of the next event as seen from the reference time.
    if (nextEventInfo.nextEventIndex >= settings.eventList.size) {
        nextEventIndex = 0
        noteLineCycle += 1L
    }
    // This is the frame the next event would have if the note line were aligned to the reference
    // time.
    val nextFrameFromNext =
        nextReferenceFrame +
                (noteDurationNormalizedUnitsToSeconds(
                    settings.eventList[nextEventIndex].position, bpmQuarter
                ) * sampleRate).roundToInt()

    // shift nextFrameFromNext by whole beats, such that it gets close to the internal nextEventFrame.
    val nextFrameRelativeToInternal =
        nextFrameFromNext - bpmInQuarterInFrames * ((nextFrameFromNext - nextEventFrame) / bpmInQuarterInFrames)

    val distance = abs(nextFrameRelativeToInternal - nextEventFrame)
    val distancePlus = abs(nextFrameRelativeToInternal + bpmInQuarterInFrames - nextEventFrame)
    val distanceMinus = abs(nextFrameRelativeToInternal - bpmInQuarterInFrames - nextEventFrame)

    var nextFrame = nextFrameRelativeToInternal
    // This picks whichever of the three candidates is nearest. In the example, 94000 (distance
    // 6000) wins over 118000 (18000). On a tie the unshifted frame is kept.
    if (distancePlus < distance)
        nextFrame = nextFrameRelativeToInternal + bpmInQuarterInFrames
    else if (distanceMinus < distance)
        nextFrame = nextFrameRelativeToInternal - bpmInQuarterInFrames

    // Events which lie before the already queued frames are collected here and queued right at
    // alreadyQueuedFrames.
    val notesToQueue = mutableListOf<NextEventInfo2>()

    // Queue up all beats between the last queued point and now.
    while(nextFrame < alreadyQueuedFrames) {
        val event = settings.eventList[nextEventIndex]
        notesToQueue.add(NextEventInfo2(nextEventIndex, alreadyQueuedFrames, noteLineCycle))
        nextFrame += (noteDurationNormalizedUnitsToSeconds(event.timeUntilNextEvent, bpmQuarter) * sampleRate).roundToInt()
        nextEventIndex += 1
        if (nextEventIndex >= settings.eventList.size) {
            noteLineCycle += 1L
            nextEventIndex = 0
        }
    }

    // In order to avoid weird accentuations, we drop older entries: going backwards from the
    // second last entry, we stop at the first note with timeUntilNextEvent != 0 and drop all
    // entries before the last entry passed.
    var lastIndexToDrop = 0
    // Walking back from the second last entry, sub-beats and zero-length notes are passed. The
    // walk stops at the first note with a nonzero gap. Entries before the last one passed are
    // removed, so with [note, sub, sub, last] only the first entry goes.
    for (i in notesToQueue.size-2 downTo 0) { // start from second last, and we do not drop last one...
        val event = settings.eventList[notesToQueue[i].nextEventIndex]
        if (event.note != null && event.timeUntilNextEvent != 0) {
            break
        } else{
            lastIndexToDrop = i
        }
    }
    // Zero means the walk passed nothing, or there are fewer than two entries, so nothing is
    // dropped.
    if (lastIndexToDrop > 0)
        notesToQueue.subList(0, lastIndexToDrop).clear()
    // All remaining entries share the frame alreadyQueuedFrames, so their notes sound together.
    notesToQueue.onEach {
        queueSingleEvent(
            event = settings.eventList[it.nextEventIndex],
            eventFrame = it.nextEventFrame,
            noteLineCycle = it.noteLineCycle,
            samples = samples,
            settings = settings,
            onEventQueued = onEventQueued,
            onMixerEffectStateChanged = onMixerEffectStateChanged
        )
    }

    // nextFrame is now at least alreadyQueuedFrames, so regular queueing continues from here.
    return NextEventInfo2(nextEventIndex, nextFrame, noteLineCycle)
}

/** Do not call this function on main thread.
 * @param context The context where everything happens.
 * @param sampleRate Sample rate in Hz.
 * @return A map from all note types to FloatArray of the corresponding samples as mono.
 */
private fun createNoteSamples(
    context: Context,
    sampleRate: Int,
): Map<NoteType, FloatArray> {
    // Every NoteType gets an entry, which queueSingleEvent relies on.
    return NoteType.entries.associateWith { noteType ->
        waveToPCM(NoteDatabase.audioSamplesResourceId(noteType, sampleRate), context)
    }
}
