/*
 * Checks MultipleNoteLists, a set of note lines edited by index or by note key, where every edit
 * returns a new rhythm. Each note's position is its centre as a fraction of the longest line. Also
 * checks the tuplet helpers on NoteDuration and TupletFinder, which reads one line together with
 * that line's positions.
 */
package de.valnevel.metronomenext.notes

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NoteListsTest {
    private val a = Note(NoteType.A, 1f, NoteDuration.Quarter, 1L)
    private val b = Note(NoteType.C, 0.5f, NoteDuration.Eighth, 2L)
    private val c = Note(NoteType.HiHat, 0.7f, NoteDuration.Eighth, 3L)
    private val rhythm = MultipleNoteLists(persistentListOf(a, b, c), persistentListOf(Note(key = 4L)))

    /**
     * Keys of one line in order, so each edit is checked by where the notes ended up.
     */
    private fun keys(r: MultipleNoteLists, line: Int = 0) = r[line].map { it.key }

    @Test
    fun editsKeepKeysAndOrder() {
        // add(line, index, note): index 1 inserts after key 1, and index -1 appends at the end.
        assertEquals(listOf(1L, 9L, 2L, 3L), keys(rhythm.add(0, 1, Note(key = 9L))))
        assertEquals(listOf(1L, 2L, 3L, 9L), keys(rhythm.add(0, -1, Note(key = 9L))))
        // moveNoteWithKey(1, 2) takes key 1 out and puts it at index 2, behind 2 and 3. move(0, 1,
        // 2) moves the note at index 1 (key 2) to index 2 by line and index.
        assertEquals(listOf(2L, 3L, 1L), keys(rhythm.moveNoteWithKey(1L, 2)))
        assertEquals(listOf(1L, 3L, 2L), keys(rhythm.move(0, 1, 2)))
        assertEquals(listOf(1L, 3L), keys(rhythm.removeNoteWithKey(2L)))
        assertEquals(b, rhythm.getByKey(2L))
        val modified = rhythm.modifyNoteWithKey(3L) { it.copy(type = NoteType.A) }
        // Changing a note's type keeps its key and its place.
        assertEquals(listOf(1L, 2L, 3L), keys(modified))
        assertEquals(NoteType.A, modified.getByKey(3L)?.type)
        // unknown keys and unchanged notes give back the same rhythm
        assertSame(rhythm, rhythm.modifyNoteWithKey(99L) { it.copy(volume = 0f) })
        assertSame(rhythm, rhythm.moveNoteWithKey(99L, 0))
    }

    @Test
    fun positionsAreNoteCentresOnTheLongestLine() {
        // line 0 lasts a quarter and two eighths (1920 ticks), line 1 a quarter
        assertEquals(listOf(0.25f, 0.625f, 0.875f), rhythm.positions[0])
        assertEquals(listOf(0.25f), rhythm.positions[1])
        // a changed duration moves the positions
        val longer = rhythm.modifyNoteWithKey(2L) { it.copy(duration = NoteDuration.Quarter) }
        assertEquals(0.6f, longer.getPositionOfNoteWithKey(2L), 1e-6f)
    }

    @Test
    fun tupletsChangeBaseAndTupletTypeIndependently() {
        // changeTupletTypeTo keeps the base and swaps the tuplet kind; changeBaseTypeTo keeps the
        // tuplet kind and swaps the base.
        assertEquals(NoteDuration.EighthTriplet, changeTupletTypeTo(NoteDuration.Eighth, TupletType.Triplet))
        assertEquals(NoteDuration.QuarterTriplet, NoteDuration.EighthTriplet.changeBaseTypeTo(NoteDuration.Quarter))
        assertEquals(NoteDuration.Sixteenth, getBaseType(NoteDuration.SixteenthQuintuplet))
        assertEquals(TupletType.None, NoteDuration.Quarter.getTupletType())
        // three triplets or five quintuplets fill the time of their base note's group
        assertEquals(2 * 480L, 3 * NoteDuration.EighthTriplet.inNormalizedUnits())
        assertEquals(4 * 240L, 5 * NoteDuration.SixteenthQuintuplet.inNormalizedUnits())
        // TupletFinder marks three eighth triplets as one complete triplet
        val line = persistentListOf(Note(duration = NoteDuration.Quarter)) +
                List(3) { Note(duration = NoteDuration.EighthTriplet) }
        val r = MultipleNoteLists(line.toPersistentList())
        // TupletFinder.update takes a line together with the positions of that same line.
        val tuplets = TupletFinder().update(r[0], r.positions[0])
        assertEquals(1, tuplets.size)
        assertEquals(TupletType.Triplet, tuplets[0].type)
        assertEquals(true, tuplets[0].isComplete)
    }
}
