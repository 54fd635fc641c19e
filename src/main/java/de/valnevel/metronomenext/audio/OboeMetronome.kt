package de.valnevel.metronomenext.audio

import android.annotation.SuppressLint
import de.valnevel.metronomenext.audio.OboeMetronome.EffectListDefinition.EffectType.ModifySpeed
import de.valnevel.metronomenext.audio.OboeMetronome.EffectListDefinition.EffectType.RandomMute
import de.valnevel.metronomenext.audio.OboeMetronome.EffectListDefinition.EffectType.StopPlayback

/**
 * Beat player.
 * @param onIsPlayingChanged Callback function, called when the playing status of the
 *   note list changes.
 * @param onHighAlertChanged Callback function for high alert changes.
 * @param onListeningToImmediateNoteChanged Function to be called when the listening
 *   status is changed.
 * @param noteStartedListener Function called for every note, when there is a new event to be played.
 * @param noteStartedListener2 Function called for every note, when there is a new event to be played.
 * @param noteLinePositionUpdateListener Update the current note line position.
 * @param playbackTimeUpdateListener Called when updating the playback time.
 * @param speedChangeListener Called when beats per seconds change.
 * @param noteListStoppedListener Function called when the note list is stopped.
 * @param effectChangeListener Function called when an effect is changed.
 */
@SuppressLint("UnsafeDynamicallyLoadedCode")
class OboeMetronome(
    private val onIsPlayingChanged: PlayingChangedListener? = null,
    private val onHighAlertChanged: HighAlertChangeListener? = null,
    private val onListeningToImmediateNoteChanged: ListeningToImmediateNotListener? = null,
    private val noteStartedListener: NoteStartedListener? = null,
    private val noteStartedListener2: NoteStartedListener? = null,
    private val noteLinePositionUpdateListener: NoteLinePositionUpdateListener? = null,
    private val playbackTimeUpdateListener: PlaybackTimeUpdateListener? = null,
    private val speedChangeListener: SpeedChangeListener? = null,
    private val noteListStoppedListener: NoteListStoppedListener? = null,
    private val effectChangeListener: EffectChangeListener? = null
) {
    /** Callback interface for playing status. */
    fun interface PlayingChangedListener {
        fun onPlayingChanged(isPlaying: Boolean)
    }

    /** The status of whether this player is currently playing a note list.
     * @return True if this player is playing a note list. */
    fun isPlaying(): Boolean {
        // Delegates to the private external overload with the native handle.
        return isPlaying(cppObject)
    }

    /**
     * Receives the high alert changes forwarded by onHighAlertChanged.
     */
    fun interface HighAlertChangeListener {
        fun onHighAlertChanged(onHighAlert: Boolean)
    }

    /** Whether this player is currently in high alert mode. */
    fun isInHighAlertMode(): Boolean {
        return isInHighAlertMode(cppObject)
    }

    /** Callback interface whether player listens to immediate notes or not. */
    fun interface ListeningToImmediateNotListener {
        fun onListeningToImmediateNoteChanged(isListening: Boolean)
    }

    /** Information about a note.
     * Callback interface providing a note and the position.
     */
    fun interface NoteStartedListener {
        fun onNoteStarted(
            /** Note key. */
            noteKey: Long,
            /** The current speed of beats, possibly including speed modifiers. */
            ticksPerSecond: Float,
            /** The full cycle of the note list, starting with 0 at the first cycle (if we
             *  are in infinity mode). */
            noteLineCycle: Long,
            /** The current position indicator on the views scale [0, durationInQuarters]. */
            noteLinePosition: Long,
            /** The scene for which this equation holds.
             * The scene might be changed e.g. if antother metronome view is clicked. */
            sceneKey: Long,
        )
    }


    /**
     * Interface to listen for note line position updates.
     */
    fun interface NoteLinePositionUpdateListener {
        fun onPositionUpdate(
            /** System timestamp at which this information will become valid. */
            positionInterval: Long,
            /** The current speed of beats, possibly including speed modifiers. */
            ticksPerSecond: Float,
            /** The full cycle of the note list, starting with 0 at the first cycle (if we
             *  are in infinity mode). */
            noteLineCycle: Long,
            /** The current position indicator on the views scale [0, durationInQuarters]. */
            noteLinePosition: Long,
            /** The scene for which this equation holds.
             * The scene might be changed e.g. if antother metronome view is clicked. */
            sceneKey: Long,
        )
    }

    /** Callback function to get an update on the playback time. */
    fun interface PlaybackTimeUpdateListener {
        fun onPlaybackTimeUpdate(
            /** Time stamp of playback. */
            playbackTimeNanos: Long,
            /** Interval during which this timestamp holds. */
            intervalNanos: Long,
            /** When we are in infinity mode, this is the current infinity cycle, otherwise
             * it is 0. */
            index: Long
        )
    }

    /** Callback function when speed changes. */
    fun interface SpeedChangeListener {
        fun onSpeedChange(
            /** New beats per seconds. */
            ticksPerSecond: Float,
            /** The scene for which this equation holds.
             * The scene might be changed e.g. if antother metronome view is clicked. */
            sceneKey: Long,
        )
    }

    /**
     * Unlike the other listeners, this is a plain interface rather than a fun interface, so it
     * cannot be passed as a Kotlin lambda and needs an object implementation.
     */
    interface NoteListStoppedListener {
        fun onNoteListStopped(
            /** Key of the note list, corresponding to the key in [play]. */
            playId: Long,
            /** The scene for which this equation holds.
             * The scene might be changed e.g. if antother metronome view is clicked. */
            sceneKey: Long
        )
    }

    /**
     * Receives the status forwarded by effectStatusChangeCallback. The effectId values are the
     * keys given through setEffects.
     */
    fun interface EffectChangeListener {
        fun onEffectChange(
            /** Key of the effect, corresponding to the key in [setEffects]. */
            effectId: Long,
            /** True if the effect reached its limit. */
            isAtLimit: Boolean,
            /** True if the effect is in an invalid state. */
            isInInvalidState: Boolean,
            /** Time in cycles until when this data is valid. */
            nextUpdateInCycles: Long,
            /** Time in cycles until when the effect is starting. */
            startInCycles: Long,
            /** Time in cycles until the effect will stop. */
            stopInCycles: Long,
            isCleared: Boolean,
        )
    }

    /** C++ object.
     * We hold this on the Java side of this class.
     */
    private var cppObject: Long = initJNI()

    /**
     * Runs when the garbage collector finalizes this object and frees the native instance. The
     * handle is zeroed afterwards, so a repeated call skips cleanupJNI instead of freeing twice.
     * Every later call in this class would pass 0 as the handle.
     */
    fun finalize() {
        if (cppObject != 0L)
            cleanupJNI(cppObject)
        cppObject = 0
    }

    /** Get audio API.
     * @return Audio API.
     */
    fun getAudioApi(): String {
        // Only the codes 1 and 2 are mapped; any other value, including future ones, is reported
        // as "Unspecified".
        return when (getAudioApi(cppObject)) {
            1 -> "OpenSLES"
            2 -> "AAudio"
            else -> "Unspecified"
        }
    }

    /** Get sample rate an audio instance.
     * @return Sample rate of audio instance.
     */
    fun getSampleRate(): Int {
        return getSampleRate(cppObject)
    }

    /** Get the total latency of the Oboe instance in Milliseconds.
     * @return The total latency in milliseconds.
     */
    fun getLatencyInMillis(): Double {
        return getLatencyMillis(cppObject)
    }

    /**
     * Set new high alert mode.
     * @param isHighAlert If true, this player will start operating in high alert mode and
     *   if false it will stop operating in high alert mode.
     */
    fun setHighAlertMode(isHighAlert: Boolean) {
        setHighAlertMode(cppObject, isHighAlert)
    }

    /** Play the currently defined note list.
     * @param playId Key of the note list to be played, it will be returned by [noteListStoppedListener],
     *   when the note list played is finished.
     */
    fun play(playId: Long) {
        // The playId comes back through noteListStoppedListener when this playback ends, so
        // callers can match a stop event to the play request.
        play(cppObject, playId)
    }

    /**
     * Stop playing the currently defined note list.
     */
    fun stop() {
        stop(cppObject)
    }

    /** Whether this player is currently listening to immediately playable notes or not. */
    fun isListeningToImmediatePlaybackNotes(): Boolean {
        return isListeningToImmediatePlaybackNotes(cppObject)
    }

    /** Start listeing to immediate playback notes. */
    fun listenToImmediatePlaybackNotes() {
        listenToImmediatePlaybackNotes(cppObject)
    }

    /** Stop listening to immediate playback notes. */
    fun stopListeningToImmediatePlaybackNotes() {
        stopListeningToImmediatePlaybackNotes(cppObject)
    }

    /** Interface playing a note immediately.
     * @param noteType Bit-wise coded note type, containing the note subdivision.
     * @param noteVolume Volume of note.
     */
    fun playNoteImmediately(noteType: Int, noteVolume: Float) {
        playNoteImmediately(cppObject, noteType, noteVolume)
    }

    /** This interface should be used to put the individual note lists into the format required for
     * the JNI.
     */
    interface NoteListDefinition {
        /** Get number of individual note lists. */
        val numNoteLists: Int

        /** Get size of the individual note list. */
        fun noteListSize(noteListIndex: Int): Int

        /** Get note type.
         * @param noteListIndex Index of individual note list.
         * @param noteIndex Index of note.
         * @return Bitwise coded note type.
         */
        fun noteType(noteListIndex: Int, noteIndex: Int): Int

        /** Get note duration.
         * @param noteListIndex Index of individual note list.
         * @param noteIndex Index of note.
         * @return Note duration in ticks.
         */
        fun noteDurationInTicks(noteListIndex: Int, noteIndex: Int): Int

        /** Get note volume.
         * @param noteListIndex Index of individual note list.
         * @param noteIndex Index of note.
         * @return Note volume.
         */
        fun noteVolume(noteListIndex: Int, noteIndex: Int): Float

        /** Get note key.
         * @param noteListIndex Index of individual note list.
         * @param noteIndex Index of note.
         * @return Note key.
         */
        fun noteKey(noteListIndex: Int, noteIndex: Int): Long
    }

    /** Put a note list into the JNI.
     * @param noteLists Reference to note list definition object which describes the
     *   different note lists.
     * @param sceneKey Key corresponding to the current scene.
     * @param positionUpdateIntervalInTicks The number of ticks between updates of
     *   the noteLinePositionUpdateListener.
     */
    fun setNoteLists(
        noteLists: NoteListDefinition,
        sceneKey: Long,
        positionUpdateIntervalInTicks: Long
    ) {
        // The note lists are concatenated into flat arrays. noteListSizes is what lets the native
        // side split them again, so its order must match the order of filling. For example, the
        // sizes [3, 2] give 5 entries, and the second list occupies indices 3 and 4.
        val numLists = noteLists.numNoteLists

        // Each list's size is read once and stored here. The filling loop below then uses these
        // stored sizes, so every array agrees with totalSize even if noteListSize would answer
        // differently on a later call.
        val noteListSizes = IntArray(numLists)
        for (i in 0 until numLists)
            noteListSizes[i] = noteLists.noteListSize(i)
        // A negative total makes the IntArray allocation throw before anything is sent.
        val totalSize = noteListSizes.sum()
        // This index is not reset between lists, so after both loops it equals totalSize.
        var indexFlattend = 0

        // Index k of all four arrays describes the same note, so they must be filled in lockstep.
        val noteTypeIndicesFlattened = IntArray(totalSize)
        val noteTickDurationsFlattened = IntArray(totalSize)
        val noteVolumesFlattened = FloatArray(totalSize)
        val noteKeysFlattened = LongArray(totalSize)

        // With zero lists, or only empty lists, all arrays are empty and the native call still
        // happens with them. An empty list keeps its 0 entry in noteListSizes.
        for (i in 0 until numLists) {
            for (j in 0 until noteListSizes[i]) {
                noteTypeIndicesFlattened[indexFlattend] = noteLists.noteType(i, j)
                noteTickDurationsFlattened[indexFlattend] = noteLists.noteDurationInTicks(i, j)
                noteVolumesFlattened[indexFlattend] = noteLists.noteVolume(i, j)
                noteKeysFlattened[indexFlattend] = noteLists.noteKey(i, j)
                ++indexFlattend
            }
        }

        // The Boolean returned by the native call is not passed on to the caller.
        setNoteLists(
            cppObject, noteListSizes, noteTypeIndicesFlattened, noteTickDurationsFlattened,
            noteVolumesFlattened, noteKeysFlattened, sceneKey, positionUpdateIntervalInTicks)
    }

    /** Set the sounds used for the notes.
     * @param sampleRates Sample rate of the inut samples.
     * @param sounds List of sounds. Each sound is a float array, containing the
     *   corresponding  samples to be played.
     */
    fun setSoundBank(sampleRates: IntArray, sounds: List<FloatArray>) {
        // The sounds are packed back to back into one array, and individualSampleLengths marks
        // where each sound ends. For example, sounds of 100 and 50 samples give 150 samples, and
        // the second sound starts at 100.
        val individualSampleLengths = sounds.map{it.size}.toIntArray()
        val numSamples = individualSampleLengths.sum()
        val samples = FloatArray(numSamples)
        var startIndex = 0
        // copyInto cannot overflow here, because samples was sized to the sum of all lengths and
        // startIndex advances by exactly each length.
        for (soundLength in sounds) {
            soundLength.copyInto(samples, startIndex)
            startIndex += soundLength.size
        }
        // The native side receives the sampleRates array as given, next to the packed samples and
        // their lengths.
        setSoundBank(cppObject, sampleRates, individualSampleLengths, samples)
    }

    /** Set the speed of notes, i.e. metronome clicks.
     * @param ticksPerSecond New speed in ticks per second.
     */
    fun setSpeed(ticksPerSecond: Float) {
        setSpeed(cppObject, ticksPerSecond)
    }

    /** Set volume for all notes at once.
     * @param volume New volume for all notes.
     */
    fun setVolume(volume: Float) {
        setVolume(cppObject, volume)
    }

    /** Interface to specify the effects list.
     */
    interface EffectListDefinition {
        /**
         * The when branches in setEffects match on these constants by name.
         */
        enum class EffectType {StopPlayback, ModifySpeed, RandomMute}

        /** Total number of effects (including effect types). */
        val numEffects: Int

        /** Effect key at the given position.
         * @param effectIndex Index of the effect.
         * @return The effect key corresponding at this position.
         */
        fun effectKey(effectIndex: Int): Long

        /** Effect type at the given position.
         * @param effectIndex Index of the effect.
         * @return The effect type corresponding at this position.
         */
        fun effectType(effectIndex: Int): EffectType

        /** Only valid for [EffectType.StopPlayback], the cycle at which the playback will stop.
         * @param effectIndex Index of the effect.
         * @return Cycle at which the playback will be stopped.
         */
        fun stopAtCycle(effectIndex: Int): Long

        /** Only valid for [EffectType.RandomMute], probability for notes to be muted. */
        fun muteProbability(effectIndex: Int): Float

        /** Only valid for [EffectType.RandomMute], the cycle at which the mute effect will start. */
        fun startAtCycle(effectIndex: Int): Long

        /** Only valid for [EffectType.ModifySpeed], this gives the number of cycles after which
         * the note speed will be changed */
        fun changeSpeedEveryNthCycle(effectIndex: Int): Long

        /** Only valid for [EffectType.ModifySpeed], this is the change in speed between
         * two consecutive cycles.
         */
        fun ticksPerSecondStep(effectIndex: Int): Float

        /** Only valid for [EffectType.ModifySpeed], this is the maximum speed allowed for the
         * effect.
         */
        fun speedLimit(effectIndex: Int): Float

        /** Only valid for [EffectType.ModifySpeed], this sets whether playback will be stopped
         * if the speed limit [speedLimit] is reached.
         */
        fun stopPlaybackWhenLimitIsReached(effectIndex: Int): Boolean
        /**
         * One value for the whole effect list, read once in setEffects and passed on as a single
         * parameter.
         */
        val enforceSpeedAsMultipleOfGivenTicks: Float
    }

    /** Set the effects to be played.
     * @param effectDefinitions Interface to access the array with the user defined effects.
     */
    fun setEffects(effectDefinitions: EffectListDefinition) {
        // Effects are split by type into parallel arrays, because the native call takes one array
        // per field rather than a list of objects. For example, the types [Stop, ModifySpeed,
        // Stop] give two stop entries, in the order 0 then 2, and one ModifySpeed entry. The
        // relative order between different types is not passed on.
        val numEffects = effectDefinitions.numEffects

        var numStop = 0
        var numRandomMute = 0
        var numModifySpeed = 0
        // The first pass only counts, so that each per-type array can be allocated at its exact
        // size before filling. A type with no effects still yields empty arrays, and those are
        // passed to the native call.
        for (i in 0 until numEffects) {
            // A new EffectType needs a branch here and in the filling loop, plus its own arrays
            // and a parameter in the native setEffects.
            when(effectDefinitions.effectType(i)) {
                StopPlayback -> ++numStop
                RandomMute -> ++numRandomMute
                ModifySpeed -> ++numModifySpeed
            }
        }

        // The arrays are sized from the counts above; the filling loop writes exactly that many
        // entries of each type when the definitions are stable.
        val stopEffectKeys = LongArray(numStop)
        val stopAtCycles = LongArray(numStop)

        val randomMuteEffectKeys = LongArray(numRandomMute)
        val randomMuteProbabilities = FloatArray(numRandomMute)
        val randomMuteStartCycles = LongArray(numRandomMute)

        val modifySpeedKeys = LongArray(numModifySpeed)
        val modifySpeedChangeEveryNthCycle = LongArray(numModifySpeed)
        val modifySpeedTicksPerSecondSteps = FloatArray(numModifySpeed)
        val modifySpeedSpeedLimits = FloatArray(numModifySpeed)
        val modifySpeedStopPlaybacks = BooleanArray(numModifySpeed)

        var indexStop = 0
        var indexRandomMute = 0
        var indexModifySpeed = 0
        // This pass must see the same effect count and the same effectType(i) for every i as the
        // counting pass above. Otherwise an index runs past its array or leaves trailing entries
        // at their zero defaults.
        for (i in 0 until effectDefinitions.numEffects) {
            when(effectDefinitions.effectType(i)) {
                StopPlayback -> {
                    stopEffectKeys[indexStop] = effectDefinitions.effectKey(i)
                    stopAtCycles[indexStop] = effectDefinitions.stopAtCycle(i)
                    ++indexStop
                }
                RandomMute -> {
                    randomMuteEffectKeys[indexRandomMute] = effectDefinitions.effectKey(i)
                    randomMuteProbabilities[indexRandomMute] = effectDefinitions.muteProbability(i)
                    randomMuteStartCycles[indexRandomMute] = effectDefinitions.startAtCycle(i)
                    ++indexRandomMute
                }
                ModifySpeed -> {
                    modifySpeedKeys[indexModifySpeed] = effectDefinitions.effectKey(i)
                    modifySpeedChangeEveryNthCycle[indexModifySpeed] =
                        effectDefinitions.changeSpeedEveryNthCycle(i)
                    modifySpeedTicksPerSecondSteps[indexModifySpeed] = effectDefinitions.ticksPerSecondStep(i)
                    modifySpeedSpeedLimits[indexModifySpeed] = effectDefinitions.speedLimit(i)
                    modifySpeedStopPlaybacks[indexModifySpeed] =
                        effectDefinitions.stopPlaybackWhenLimitIsReached(i)
                    ++indexModifySpeed
                }
            }
        }

        // Index k of every array in one group describes the same effect, e.g. stopEffectKeys[k]
        // together with stopAtCycles[k]. The enforce value is a single setting for the whole list,
        // not a per-effect one.
        setEffects(cppObject, stopEffectKeys,
            stopAtCycles,
            randomMuteEffectKeys, randomMuteProbabilities, randomMuteStartCycles,
            modifySpeedKeys, modifySpeedChangeEveryNthCycle, modifySpeedTicksPerSecondSteps,
            modifySpeedSpeedLimits, modifySpeedStopPlaybacks,
            effectDefinitions.enforceSpeedAsMultipleOfGivenTicks
        )
    }

    /** Set the update interval for [playbackTimeUpdate].
     * @param durationNanos Time interval between two successive updates.
     */
    fun setPlaybackTimeStampPeriod(durationNanos: Long) {
        setPlaybackTimeStampPeriod(cppObject, durationNanos)
    }

    /**
     * Synchronize note list to a new beat duration in ticks.
     * @param beatDurationInTicks The beat duration in ticks until the next speed change.
     */
    fun synchronizeNoteList(beatDurationInTicks: Long) {
        // Forwards the beat duration in ticks to the native instance without any change.
        synchronizeNoteList(cppObject, beatDurationInTicks)
    }

    /** Start listening with [noteStartedListener].
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToNoteStartedEvents(delayNanos: Long) {
        listenToNoteStartedEvents(cppObject, delayNanos)
    }

    /** Stop listening to note lines. */
    fun stopListingToNoteStartedEvents() {
        stopListeningToNoteStartedEvents(cppObject)
    }

    /** Start listening with [noteStartedListener2].
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToNoteStartedEvents2(delayNanos: Long) {
        listenToNoteStartedEvents2(cppObject, delayNanos)
    }

    /** Stop listening to note lines. */
    fun stopListingToNoteStartedEvents2() {
        stopListeningToNoteStartedEvents2(cppObject)
    }

    /** Start listening with [noteLinePositionUpdateListener].
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToNotePositionUpdates(delayNanos: Long) {
        listenToNotePositionUpdates(cppObject, delayNanos)
    }

    /** Stop listening to note lines. */
    fun stopListingToNoteLinePositionUpdates() {
        stopListeningToNoteLinePositionUpdates(cppObject)
    }

    /** Start listening to playback time updates.
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToPlaybackTimeUpdates(delayNanos: Long) {
        listenToPlaybackTimeUpdates(cppObject, delayNanos)
    }

    /** Stop listening to playback time updates. */
    fun stopListeningToPlaybackTimeUpdates() {
        stopListeningToPlaybackTimeUpdates(cppObject)
    }

    /** Start listening to speed change updates.
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToSpeedChangeUpdates(delayNanos: Long) {
        listenToSpeedChangeUpdates(cppObject, delayNanos)
    }

    /** Stop listening to speed change updates. */
    fun stopListeningToSpeedChangeUpdates() {
        stopListeningToSpeedChangeUpdates(cppObject)
    }

    /** Start listening to notes list stopped updates.
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToNoteListStoppedUpdates(delayNanos: Long) {
        listenToNoteListStoppedUpdates(cppObject, delayNanos)
    }

    /** Stop listening to notes list stopped updates. */
    fun stopListeningToNoteListStoppedUpdates() {
        stopListeningToNoteListStoppedUpdates(cppObject)
    }

    /** Start listening to notes effect change updates.
     * @param delayNanos Delay in nanoseconds.
     */
    fun listenToEffectStatusUpdates(delayNanos: Long) {
        listenToEffectStatusUpdates(cppObject, delayNanos)
    }

    /** Stop listening to notes effect change updates. */
    fun stopListeningToEffectStatusUpdates() {
        stopListeningToEffectStatusUpdates(cppObject)
    }

    /** Call back function for playing status.
     * This function will be called from the JNI when the playing status changes and it will
     * call the callback provided in the constructor given via [onIsPlayingChanged].
     * @param isPlaying If true, means we are currently playing a note list or if false not.
     */
    fun onPlayingNoteListChanged(isPlaying: Boolean) {
        onIsPlayingChanged?.onPlayingChanged(isPlaying)
    }

    /** Call back function for high alert status.
     * This function will be called from the JNI when the high alert status changes and it will
     * call the callback provided in the constructor given via [onHighAlertChanged].
     * @param onHighAlert If true, means that we are now in high alert mode and if false that we no longer are.
     */
    fun onHighAlertChanged(onHighAlert: Boolean) {
        onHighAlertChanged?.onHighAlertChanged(onHighAlert)
    }

    /** Call back function for status of immediate notes.
     * This function will be called from the JNI when the status of listening to immediate notes
     * changes and it will call the callback provided in the constructor
     * given via [onListeningToImmediateNoteChanged].
     * @param isListening If true, means we are currently listening to immediate notes or false if not.
     */
    fun onListeningToImmediateNotesChanged(isListening: Boolean) {
        onListeningToImmediateNoteChanged?.onListeningToImmediateNoteChanged(isListening)
    }

    /** Call back from JNI when a note starts.
     * @param noteKey Key of note, which started.
     * @param ticksPerSecond The current metronome speed, including any speed modifiers.
     * @param noteLineCycle The full cycle of the note list, starting with 0 at the first cycle
     *   (if we are in infinity mode).
     * @param noteLinePosition Current position indicator on the views scale (always in range [0, durationInQuarters])
     * @param sceneKey Key of the scene.
     */
    @Suppress("UNUSED") // called by JNI
    fun noteStartedCallback(
        noteKey: Long, ticksPerSecond: Float, noteLineCycle: Long, noteLinePosition: Long,
        sceneKey: Long
    ) {
        noteStartedListener?.onNoteStarted(noteKey, ticksPerSecond, noteLineCycle, noteLinePosition, sceneKey)
    }

    /**
     * Mirrors noteStartedCallback but forwards to noteStartedListener2. The two listeners are
     * enabled and disabled independently through listenToNoteStartedEvents and
     * listenToNoteStartedEvents2.
     */
    @Suppress("UNUSED") // called by JNI
    fun noteStartedCallback2(
        noteKey: Long, ticksPerSecond: Float, noteLineCycle: Long, noteLinePosition: Long,
        sceneKey: Long
    ) {
        noteStartedListener2?.onNoteStarted(noteKey, ticksPerSecond, noteLineCycle, noteLinePosition, sceneKey)
    }

    /** Call back from JNI when updating the position within the note line.
     * @param positionInterval System timestamp at which this information will become valid.
     * @param ticksPerSecond The current metronome speed, including any speed modifiers.
     * @param noteLineCycle The full cycle of the note list, starting with 0 at the first cycle
     *   (if we are in infinity mode).
     * @param noteLinePosition Current position indicator on the views scale (always in range [0, durationInTicks]).
     * @param sceneKey Key of the scene.
     */
    @Suppress("UNUSED") // called by JNI
    fun noteLinePositionUpdateCallback(
        positionInterval: Long, ticksPerSecond: Float, noteLineCycle: Long, noteLinePosition: Long,
        sceneKey: Long
    ) {
        noteLinePositionUpdateListener?.onPositionUpdate(
            positionInterval, ticksPerSecond, noteLineCycle, noteLinePosition, sceneKey
        )
    }

    /** Callback function to get an update on the playback time.
     * @param playbackTimeNanos Time stamp of playback.
     * @param intervalNanos Interval during which this timestamp holds.
     * @param index When we are in infinity mode, this is the current infinity cycle, otherwise
     *   it is 0.
     */
    @Suppress("UNUSED") // called by JNI
    fun playbackTimeUpdate(playbackTimeNanos: Long, intervalNanos: Long, index: Long) {
        // Forwards unchanged; index is the infinity cycle, or 0 outside infinity mode, as
        // described above.
        playbackTimeUpdateListener?.onPlaybackTimeUpdate(playbackTimeNanos, intervalNanos, index)
    }

    /** Callback function when speed changes.
     * @param ticksPerSecond New beats per seconds.
     * @param sceneKey The scene for which this equation holds.
     *   The scene might be changed e.g. if antother metronome view is clicked.
     */
    @Suppress("UNUSED") // called by JNI
    fun speedChangeUpdate(ticksPerSecond: Float, sceneKey: Long) {
        speedChangeListener?.onSpeedChange(ticksPerSecond, sceneKey)
    }

    /** Callback function when note list is stopped.
     * @param playId Key of note list provided in the call to [play].
     * @param sceneKey The scene for which this equation holds.
     *   The scene might be changed e.g. if antother metronome view is clicked.
     */
    @Suppress("UNUSED") // called by JNI
    fun noteListStoppedUpdate(playId: Long, sceneKey: Long) {
        noteListStoppedListener?.onNoteListStopped(playId, sceneKey)
    }

    /** Callback function when the effect status changes.
     * @param effectId Id of effect (needs to be defined during setEffects).
     * @param isAtLimit Indicator describing if the effect reached its limit (True) or not (False).
     * @param isInInvalidState True if the effect is in an invalid state.
     * @param nextUpdateInCycles Time in cycles until when this data is valid.
     * @param startInCycles Time in cycles until when the effect is starting.
     * @param stopInCycles Time in cycles until the effect will be stopped.
     * @param isCleared Indicator if the effects vector is cleared.
     */
    @Suppress("UNUSED") // called by JNI
    fun effectStatusChangeCallback(
        effectId: Long, isAtLimit: Boolean, isInInvalidState: Boolean,
        nextUpdateInCycles: Long, startInCycles: Long, stopInCycles: Long, isCleared: Boolean
    ) {
        // All seven values are forwarded in the order the native side passes them.
        effectChangeListener?.onEffectChange(
            effectId, isAtLimit, isInInvalidState, nextUpdateInCycles, startInCycles,
            stopInCycles, isCleared
        )
    }

    /**
     * These are implemented in the MetronomeMixer library. The native symbols are bound by class
     * name, method name and signature, so renaming, moving or changing a parameter here breaks the
     * binding at runtime rather than at compile time.
     */
    private external fun initJNI(): Long
    private external fun cleanupJNI(cppObject: Long)
    private external fun getSampleRate(cppObject: Long): Int
    private external fun getAudioApi(cppObject: Long): Int
    private external fun getLatencyMillis(cppObject: Long): Double
    private external fun setNoteLists(
        cppObject: Long, individualNoteListLengths: IntArray,
        typeIndicesFlattened: IntArray, tickDurationsFlattened: IntArray,
        volumesFlattened: FloatArray, keysFlattened: LongArray,
        sceneKey: Long, positionUpdateIntervalInTicks: Long
    ): Boolean
    private external fun setSoundBank(
        cppObject: Long, sampleRates: IntArray, individualSampleLengths: IntArray, samples: FloatArray
    ): Boolean

    private external fun setSpeed(cppObject: Long, ticksPerSecond: Float)
    private external fun setVolume(cppObject: Long, volume: Float)
    private external fun setEffects(
        cppObject: Long,
        stopEffectKeys: LongArray,
        stopCycles: LongArray,
        randomMuteEffectKeys: LongArray,
        randomMuteProbabilities: FloatArray,
        randomMuteStartCycles: LongArray,
        modifySpeedKeys: LongArray,
        modifySpeedChangeEveryNthCycle: LongArray,
        modifySpeedTicksPerSecondSteps: FloatArray,
        modifySpeedSpeedLimits: FloatArray,
        modifySpeedStopPlaybacks: BooleanArray,
        enforceSpeedAsMultipleOfGivenTicks: Float
    ): Boolean


    private external fun setPlaybackTimeStampPeriod(cppObject: Long, durationNanos: Long)
    private external fun synchronizeNoteList(cppObject: Long, beatDurationInTicks: Long)
    private external fun listenToNoteStartedEvents(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToNoteStartedEvents(cppObject: Long)
    private external fun listenToNoteStartedEvents2(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToNoteStartedEvents2(cppObject: Long)
    private external fun listenToNotePositionUpdates(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToNoteLinePositionUpdates(cppObject: Long)
    private external fun listenToSpeedChangeUpdates(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToSpeedChangeUpdates(cppObject: Long)
    private external fun listenToPlaybackTimeUpdates(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToPlaybackTimeUpdates(cppObject: Long)
    private external fun listenToNoteListStoppedUpdates(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToNoteListStoppedUpdates(cppObject: Long)
    private external fun listenToEffectStatusUpdates(cppObject: Long, delayNanos: Long)
    private external fun stopListeningToEffectStatusUpdates(cppObject: Long)
    private external fun listenToImmediatePlaybackNotes(cppObject: Long)
    private external fun stopListeningToImmediatePlaybackNotes(cppObject: Long)
    private external fun setHighAlertMode(cppObject: Long, isHighAlert: Boolean)
    private external fun isInHighAlertMode(cppObject: Long): Boolean
    private external fun isPlaying(cppObject: Long): Boolean
    private external fun isListeningToImmediatePlaybackNotes(cppObject: Long): Boolean
    private external fun play(cppObject: Long, playId: Long)
    private external fun stop(cppObject: Long)
    private external fun playNoteImmediately(cppObject: Long, noteType: Int, noteVolume: Float)

    companion object {
        // A companion init block runs when the class is first initialized, which happens before
        // any constructor. The native library is therefore loaded before initJNI runs for the
        // first instance.
        init {
            System.loadLibrary("MetronomeMixer")
        }
    }
}
