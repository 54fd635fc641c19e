/*
 * Rewrites a tuplet list by overwriting entries in order and dropping any left over, so each
 * entry's key equals its index.
 */
package de.valnevel.metronomenext.notes

import kotlinx.collections.immutable.PersistentList

/** Helper for appending data to a tuplet list, which may be larger than what we need. */
class TupletListModifier(originalTupletList: PersistentList<TupletData>) {
    private val tupletBuilder = originalTupletList.builder()
    private var counter = 0

    fun append(type: TupletType, isComplete: Boolean, start: Float, end: Float) {

        val data = TupletData(type, isComplete, start, end, counter.toLong())
        // Entries already present are overwritten; otherwise the list grows by one.
        if (counter < tupletBuilder.size) {
            tupletBuilder[counter] = data
        } else if (counter == tupletBuilder.size) {
            tupletBuilder.add(data)
        } else
            throw RuntimeException("Appending tuplet must happen in increasing order")

        counter += 1
    }

    fun obtainModifiedList(): PersistentList<TupletData> {
        // Removes old entries beyond those appended in this pass.
        if (counter < tupletBuilder.size)
            tupletBuilder.subList(counter, tupletBuilder.size).clear()
        return tupletBuilder.build()
    }
}
