/*
 * Scans a note list with a TupletCounter and turns each closed group into TupletData spanning its
 * first and last note positions. Results go through TupletListModifier, which reuses the previous
 * list.
 */
package de.valnevel.metronomenext.notes

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf

class TupletFinder {
    private var _tuplets = persistentListOf<TupletData>()
    val tuplets: PersistentList<TupletData> get() = _tuplets

    /**
     * positions[i] must be the position of the i-th note.
     */
    fun update(noteList: PersistentList<Note>, positions: ImmutableList<Float>): PersistentList<TupletData> {
        val counter = TupletCounter()
        val tupletListModifier = TupletListModifier(_tuplets)

        var i = 0
        var tupletStartPosition = 0
        var tupletEndPosition = 0
        for (note in noteList) {
            val state = counter.add(note.duration)
            // A group cut off by this note ends at the previous note, while a group completed by
            // it ends here.
            when (state) {
                TupletCounter.State.FinishedPreviousTuplet, TupletCounter.State.FinishedPreviousTupletAndStartedNewTuplet ->
                    tupletListModifier.append(counter.previousTupletType, counter.previousTupletComplete, positions[tupletStartPosition], positions[tupletEndPosition])
                TupletCounter.State.FinishedCurrentTuplet ->
                    tupletListModifier.append(counter.currentTupletType, counter.currentTupletComplete, positions[tupletStartPosition], positions[i])
                else -> {}
            }

            // Runs after appending, because appending needs the start of the group that just
            // ended.
            when (state) {
                TupletCounter.State.StartedNewTuplet, TupletCounter.State.FinishedPreviousTupletAndStartedNewTuplet ->
                    tupletStartPosition = i
                else -> {}
            }

            // Set last, so during the next note's checks it still points at the previous note.
            tupletEndPosition = i
            i += 1
        }

        // null flushes a group still open after the last note.
        val state = counter.add(null)
        if (state == TupletCounter.State.FinishedPreviousTuplet)
            tupletListModifier.append(counter.previousTupletType, counter.previousTupletComplete, positions[tupletStartPosition], positions[tupletEndPosition])

        _tuplets = tupletListModifier.obtainModifiedList()
        return _tuplets
    }
}
