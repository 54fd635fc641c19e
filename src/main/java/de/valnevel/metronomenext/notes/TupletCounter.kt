/*
 * Tracks, note by note, whether durations form triplets or quintuplets and where such groups begin
 * and end. Each call to add takes the next duration, with null ending the sequence, and returns a
 * State comparing it with the open group. A group finishes once its summed length, in units of its
 * shortest note, equals the tuplet number. Callers read the public type and completeness fields
 * right after add returns.
 */
package de.valnevel.metronomenext.notes

import kotlin.math.max

/** Count occurrences of tuplets.
 * This class is there to understand if multiple tuplets follow up behind each other or
 * if tuplets occur inside of larger beat groups (e.g. a triplet consisting of four eighth triplets).
 */
class TupletCounter {
    enum class State {
        FinishedPreviousTuplet, FinishedPreviousTupletAndStartedNewTuplet, StartedNewTuplet, FinishedCurrentTuplet, Ongoing, NoTuplet
    }
    /**
     * Tuplet number of the open group, 3 or 5, or 0 when no group is open.
     */
    private var _tupletNumber = 0
    var previousTupletComplete = false
    var currentTupletComplete = false
    private var shortestDurationIndex = 0
    /**
     * counts[i] is the open group's summed length in units of duration index i (quarter, eighth,
     * sixteenth).
     */
    private val counts = IntArray(3) { 0 }


    var previousTupletType = TupletType.Triplet

    var currentTupletType = TupletType.Triplet

    private fun reset() {
        counts.fill(0)

        shortestDurationIndex = 0
        _tupletNumber = 0
    }

    /**
     * Doubles the weight at each finer index: a quarter adds 1, 2, 4, then an eighth adds 1, 2,
     * giving counts [1, 3, 6].
     */
    private fun addCounts(durationIndex: Int) {
        shortestDurationIndex = max(shortestDurationIndex, durationIndex)
        var step = 1
        for (index in durationIndex until counts.size) {
            counts[index] += step
            step *= 2
        }
    }

    fun add(duration: NoteDuration?): State {
        // A null duration counts as no tuplet, so passing null closes any open group.
        val newTupletNumber = duration?.let { duration2TupletNumber(it) } ?: 0

        val tupletState = when {
            newTupletNumber == 0 && _tupletNumber == 0 ->
                State.NoTuplet
            newTupletNumber == _tupletNumber -> State.Ongoing
            _tupletNumber == 0 -> State.StartedNewTuplet
            newTupletNumber == 0 -> State.FinishedPreviousTuplet
            else -> State.FinishedPreviousTupletAndStartedNewTuplet
        }

        if (tupletState == State.FinishedPreviousTuplet || tupletState == State.FinishedPreviousTupletAndStartedNewTuplet) {
            previousTupletType = tupletNumberToTupletType(_tupletNumber)
            // A group cut off before reaching its count is incomplete, since a completed group
            // would already have reset the number to 0.
            previousTupletComplete = false
        }

        if (tupletState == State.StartedNewTuplet || tupletState == State.FinishedPreviousTupletAndStartedNewTuplet)
            reset()

        _tupletNumber = newTupletNumber

        if (newTupletNumber == 0)
            return tupletState

        val durationIndex = duration2Index(duration)

        addCounts(durationIndex)
        // With counts [1, 3, 6] and shortest index 1, the value 3 matches a triplet, so the group
        // is finished.
        if (counts.drop(shortestDurationIndex).contains(_tupletNumber)) {
            currentTupletType = tupletNumberToTupletType(_tupletNumber)
            currentTupletComplete = true
            reset()
            return State.FinishedCurrentTuplet
        } else if (counts[shortestDurationIndex] > _tupletNumber) {
            previousTupletType = tupletNumberToTupletType(_tupletNumber)
            currentTupletComplete = true
            // reset and init with the current value after this "if"
            reset()
            // reset cleared the number, so it is restored before this note is counted again.
            _tupletNumber = newTupletNumber
            addCounts(durationIndex)
            return State.FinishedPreviousTupletAndStartedNewTuplet
        } else {
            return tupletState
        }
    }

    private fun duration2TupletNumber(duration: NoteDuration): Int {
        return if (isTriplet(duration))
            3
        else if (isQuintuplet(duration))
            5
        else
            0
    }
    private fun tupletNumberToTupletType(number: Int): TupletType {
        return when (number) {
            3 -> TupletType.Triplet
            5 -> TupletType.Quintuplet
            else -> throw RuntimeException("No tuplet type for number $number")
        }
    }
    private fun duration2Index(duration: NoteDuration?): Int {
        return when (duration?.let { getBaseType(it) }) {
            null, NoteDuration.Quarter -> 0
            NoteDuration.Eighth -> 1
            NoteDuration.Sixteenth -> 2
            else -> -1
        }
    }
}
