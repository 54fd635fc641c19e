/*
 * Keeps the editing state for a rhythm of several note lines, observable by Compose. The immutable
 * `rhythm` is the source of truth. Each edit replaces it with a new value, then pushes every
 * line's notes and positions into the matching `EditableNoteLineState` through
 * `updateAllNoteLineStates`. After that the edit refreshes the cached counts and recomputes the
 * active note values from the highlighted notes in `setActiveNoteType`, and finally fires
 * `onRhythmModified`. Highlighting lives in the line states, while `numSelected` and
 * `numNotesTotal` are copies that each method must refresh itself. `Backup` records the rhythm and
 * the line keys so `loadBackup` can reuse line state objects by key.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.runtime.FloatState
import androidx.compose.runtime.IntState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList

import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.notes.TupletType
import de.valnevel.metronomenext.notes.changeBaseTypeTo
import de.valnevel.metronomenext.notes.changeTupletTypeTo
import de.valnevel.metronomenext.notes.getBaseType
import de.valnevel.metronomenext.notes.getTupletType

import kotlinx.collections.immutable.persistentListOf

/** Class holding a state of note lines.
 * @param initialRhythm Initial rhythm, which will include the notes lines.
 * @param onRhythmModified Call back function which is called when the rhythm was modified. */
class EditableNoteLinesState(
    private val initialRhythm: MultipleNoteLists,
    private val onRhythmModified: (() -> Unit)? = null)
{
    /**
     * Pre-incremented before each use, so the first line built here gets key 2. Keys drawn from
     * this counter only grow, so no two line states built from it share a key.
     */
    private var keyCounter = 1L
    private val _isMultiNoteSelectionActive = mutableStateOf(false)
    val isMultiNoteSelectionActive: State<Boolean>
        get() = _isMultiNoteSelectionActive

    private val _numSelected = mutableIntStateOf(0)
    val numSelected: IntState
        get() = _numSelected

    var rhythm: MultipleNoteLists = initialRhythm
        private set

    /**
     * Computed once from the initial rhythm. Every method that changes the number of notes must
     * assign it again, because nothing derives it automatically.
     */
    private val _numNotesTotal = mutableIntStateOf(initialRhythm.noteLists.sumOf { it.size })
    val numNotesTotal: IntState
        get() = _numNotesTotal

    /**
     * Line state `i` is built from note list `i` and `rhythm.positions[i]`. Other methods rely on
     * this index match between `noteLineStates` and `rhythm.noteLists`.
     */
    val noteLineStates: SnapshotStateList<EditableNoteLineState> = rhythm.noteLists.mapIndexed { index, it ->
        EditableNoteLineState(
            lineIndex = index,
            noteList = it,
            positions = rhythm.positions[index],
            key = ++keyCounter)
    }.toMutableStateList()

    /**
     * This runs before the active-value properties below are initialized, because Kotlin runs
     * initializers in declaration order. So it calls only the line state's own
     * `highlightSingleNote`, and `setActiveNoteType` waits for the later init block.
     */
    init {
        // highlight the last note of the first non-empty note line
        noteLineStates.firstOrNull {
            // Example: with lines `[]` and `[a, b]`, the second line is chosen, `b` is highlighted
            // there, and one note counts as selected.
            it.noteListAndPositions.value.noteList.isNotEmpty()
        }?.let { noteLine ->
            noteLine.noteListAndPositions.value.noteList.lastOrNull()?.key?.let {
                noteLine.highlightSingleNote(it)
                _numSelected.intValue = 1
            }
        }
    }

    private val _activeNoteType: MutableState<NoteType?> = mutableStateOf(null)
    val activeNoteType: State<NoteType?>
        get() = _activeNoteType

    private val _activeNoteDuration: MutableState<NoteDuration?> = mutableStateOf(null)
    val activeNoteDuration: State<NoteDuration?>
        get() = _activeNoteDuration

    private val _activeVolume: MutableFloatState = mutableFloatStateOf(1.0f)
    val activeVolume: FloatState
        get() = _activeVolume

    private val _activeTupletType = mutableStateOf<TupletType?>(null)
    val activeTupletType: State<TupletType?>
        get() = _activeTupletType

    /** Rhythm which was edited. This can be a different rhythm, if the user, e.g., has deleted
     * or modified some notes. */
    val editedRhythm: MultipleNoteLists
        get() = if (initialRhythm.compareRhythms(rhythm)) initialRhythm else rhythm

    /**
     * Placed after all active-value properties exist, since `setActiveNoteType` writes them.
     */
    init {
        // set active note type
        setActiveNoteType()
    }

    /**
     * Writes rhythm line `i` into `noteLineStates[i]`, so `noteLineStates` must already hold at
     * least as many entries as the rhythm has lines. Callers therefore add or remove line states
     * before calling this. States beyond the rhythm's size are left untouched.
     */
    private fun updateAllNoteLineStates(rhythm: MultipleNoteLists) {

        for (i in 0..<rhythm.noteLists.size) {
            noteLineStates[i].updateNoteList(
                newLineIndex = i,
                newNoteList = rhythm.noteLists[i],
                newPositions = rhythm.positions[i])
        }
        // The selection count is recomputed after the line states get their new content.
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
    }

    /** Add a note to a note line, behind the last highlighted note or at the end. */
    fun addNote(noteLineIndex: Int)
    {
        // An out-of-range line index returns without changing anything or firing the callback.
        val noteList = rhythm.noteLists.getOrNull(noteLineIndex) ?: return
        val highlightedNotes = noteLineStates[noteLineIndex].highlightedNotes.value
        // Only highlights in this line count. Example: with four notes and indexes 1 and 2
        // highlighted, the new note goes to index 3. With nothing highlighted it goes to index 4,
        // the end.
        val lastHighlightedNoteIndex = noteList.indexOfLast { highlightedNotes.contains(it.key) }

        // Null active values, which mean nothing is selected or the selection is mixed, fall back
        // to EPrime, Quarter and no tuplet.
        val noteToAdd = Note(
            type = activeNoteType.value ?: NoteType.EPrime,
            volume = activeVolume.floatValue,
            duration = changeTupletTypeTo(
                activeNoteDuration.value ?: NoteDuration.Quarter,
                activeTupletType.value ?: TupletType.None
            )
        )
        rhythm = rhythm.add(noteLineIndex,
            if (lastHighlightedNoteIndex == -1) noteList.size else lastHighlightedNoteIndex + 1,
            noteToAdd
        )
        _numNotesTotal.intValue = rhythm.noteLists.sumOf { it.size }
        updateAllNoteLineStates(rhythm)
        // In multi-selection mode the new note joins this line's current highlights. Otherwise
        // every line receives the new key, so the new note becomes the single selection.
        if (isMultiNoteSelectionActive.value) {
            noteLineStates[noteLineIndex].highlightNoteToggle(noteToAdd.key)
        } else {
            noteLineStates.forEach {
                it.highlightSingleNote(noteToAdd.key)
            }
        }
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        // Recomputing makes the active values reflect the new selection, for example the added
        // note's own attributes in single mode.
        setActiveNoteType()
        onRhythmModified?.invoke()
    }

    /** Move a note. */
    fun moveNote(key: Long, toIndex: Int) {
        // Moving a note leaves the note count unchanged, so only the line states and their
        // selection count are refreshed.
        rhythm = rhythm.moveNoteWithKey(key, toIndex)
        updateAllNoteLineStates(rhythm)
        onRhythmModified?.invoke()
    }

    /** Update all currently selected notes.
     *  Perform only modifications for values which are != null. With the exception of volume,
     *  which should be only update when != -1f. */
    fun modifyHighlightedNotes(
        volume: Float = -1f,
        noteType: NoteType? = null,
        noteDuration: NoteDuration? = null,
        tupletType: TupletType? = null)
    {
        // Every highlighted key of every line is rewritten, replacing `rhythm` once per note. For
        // the duration, both arguments set base and tuplet, `noteDuration` alone keeps the note's
        // tuplet, and `tupletType` alone keeps the note's base duration.
        noteLineStates.forEach { noteLine ->
            noteLine.highlightedNotes.value.forEach {
                // Only the exact value `-1f` means "keep the volume"; any other value, including
                // other negatives, is applied.
                rhythm = rhythm.modifyNoteWithKey(it) { note ->
                    note.copy(
                        type = noteType ?: note.type,
                        volume = if (volume == -1f) note.volume else volume,
                        duration = if (noteDuration != null && tupletType != null) {
                            changeTupletTypeTo(noteDuration, tupletType)
                        } else if (noteDuration != null) {
                            changeBaseTypeTo(note.duration, noteDuration)
                        } else if (tupletType != null) {
                            changeTupletTypeTo(note.duration, tupletType)
                        } else {
                            note.duration
                        }
                    )
                }
            }
        }
        updateAllNoteLineStates(rhythm)

        // The active values are set to the requested ones instead of being recomputed. Values not
        // passed keep their previous state, which may be null for a mixed selection.
        if (volume != -1f)
            _activeVolume.floatValue = volume
        if (noteType != null)
            _activeNoteType.value = noteType
        if (noteDuration != null)
            _activeNoteDuration.value = noteDuration
        if (tupletType != null)
            _activeTupletType.value = tupletType

        onRhythmModified?.invoke()
    }

    /** Add a note line at the end of all other note lines and add a note to it. */
    fun addNoteLine() {
        // The empty list is appended to `rhythm` before a line state is added for it, so the two
        // lists grow together.
        rhythm = rhythm.add(persistentListOf())
        keyCounter += 1
        noteLineStates.add(
            EditableNoteLineState(
                lineIndex = rhythm.noteLists.size,
                noteList = persistentListOf(),
                positions = persistentListOf(),
                key = keyCounter))
        // `addNote` refreshes every line state with its index and content, updates the total,
        // selects the new note and fires the callback. This method therefore needs none of those
        // steps itself.
        addNote(rhythm.noteLists.size - 1)
    }

    /** Delete note line. */
    fun deleteNoteLine(index: Int) {

        // `Long.MAX_VALUE` marks "no highlighted note", which covers an invalid index too. The key
        // is used only to decide whether a replacement selection is needed.
        val currentlyHighlightedNote =
            noteLineStates.getOrNull(index)?.highlightedNotes?.value?.lastOrNull() ?: Long.MAX_VALUE
        // The line is removed from `rhythm` and from `noteLineStates` before the refresh, so the
        // indexes still match.
        rhythm = rhythm.remove(index)
        noteLineStates.removeAt(index)

        _numNotesTotal.intValue = rhythm.noteLists.sumOf { it.size }
        updateAllNoteLineStates(rhythm)

        if (!isMultiNoteSelectionActive.value && currentlyHighlightedNote != Long.MAX_VALUE) {
            // The new selection comes from the line now at the deleted index, or from the last
            // line if the deleted line was last. Example: with three lines and index 2 deleted,
            // `min(2, 1)` gives 1. If that line is empty, the last note of the first non-empty
            // line is used instead. With no lines left the index becomes -1, and nothing is
            // selected.
            val lineIndex = index.coerceAtMost(noteLineStates.size - 1)
            val newHighlightedNoteKey =
                rhythm.noteLists.getOrNull(lineIndex)?.lastOrNull()?.key ?:
                    (rhythm.noteLists.firstOrNull{ it.isNotEmpty() }?.lastOrNull()?.key ?:
                    Long.MAX_VALUE)
            if (newHighlightedNoteKey != Long.MAX_VALUE) {
                highlightSingleNote(newHighlightedNoteKey)
            }
        }
        setActiveNoteType()
        onRhythmModified?.invoke()
    }

    /** Clear rhythm, i.e. remove all note lines and setup a new one. */
    fun reset() {
        // The defaults below are set before `addNoteLine`, so its single new note uses EPrime,
        // Quarter, no tuplet and volume 1. With multi-selection off, that note becomes the only
        // selection. `keyCounter` is not reset, so the new line's key differs from the discarded
        // ones.
        rhythm = MultipleNoteLists()
        noteLineStates.clear()
        _isMultiNoteSelectionActive.value = false
        _activeVolume.floatValue = 1f
        _activeNoteType.value = NoteType.EPrime
        _activeNoteDuration.value = NoteDuration.Quarter
        _activeTupletType.value = TupletType.None
        addNoteLine()
    }

    /** Delete all highlighted notes within a note line, or the last note if none is highlighted. */
    fun deleteHighlightedOrLastNotes(noteLineIndex: Int) {

        // Either lookup failing returns silently, without firing the callback.
        val noteList = rhythm.noteLists.getOrNull(noteLineIndex) ?: return
        val noteLineState = noteLineStates.getOrNull(noteLineIndex) ?: return
        val highlightedNotes = noteLineState.highlightedNotes.value

        var nextNote: Long = Long.MAX_VALUE
        // There are three cases. With no highlight, the last note is removed. With exactly one
        // highlight, it is removed and a neighbour is chosen for selection. With several
        // highlights, all of them are removed and nothing new is selected.
        if (highlightedNotes.isEmpty()) {
            val lastNote = noteList.lastOrNull()
            if (lastNote != null) {
                rhythm = rhythm.removeNoteWithKey(lastNote.key)
            }
        }
        else if (highlightedNotes.size == 1) {
            // Example: in `[a, b, c]`, deleting `b` selects `c`, and deleting `c` selects `b`. If
            // the note is the only one, nothing is selected.
            val highlightedIndex = noteList.indexOfFirst { it.key == highlightedNotes[0] }
            if (noteList.size <= 1) { // no other note left to highlight
            } else if (highlightedIndex == noteList.size - 1) {
                nextNote = noteList[highlightedIndex - 1].key
            } else {
                nextNote = noteList[highlightedIndex + 1].key
            }
            rhythm = rhythm.removeNoteWithKey(highlightedNotes[0])
        } else {
            highlightedNotes.forEach {
                rhythm = rhythm.removeNoteWithKey(it)
            }
        }
        updateAllNoteLineStates(rhythm)

        // The neighbour is highlighted within this line only: it is added to the existing
        // highlights in multi-selection mode, or made this line's single highlight otherwise.
        if (nextNote != Long.MAX_VALUE && isMultiNoteSelectionActive.value) {
            noteLineState.highlightNote(nextNote)
        } else if (nextNote != Long.MAX_VALUE && !isMultiNoteSelectionActive.value) {
            noteLineState.highlightSingleNote(nextNote)
        }
        // Counted again because the highlight changed after `updateAllNoteLineStates` made its
        // count.
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        _numNotesTotal.intValue = rhythm.noteLists.sumOf { it.size }
        setActiveNoteType()
        onRhythmModified?.invoke()
    }

    /** Clear all MultiSelection selected notes. */
    fun clearMultiNoteSelection() {
        // Besides removing all highlights, this puts the active values back to the defaults
        // `addNote` would use. `setActiveNoteType` is not needed here, since it changes nothing
        // when no note is selected.
        _isMultiNoteSelectionActive.value = false
        noteLineStates.forEach { it.highlightedNotesClear() }
        _numSelected.intValue = 0
        _activeVolume.floatValue = 1f
        _activeNoteType.value = NoteType.EPrime
        _activeNoteDuration.value = NoteDuration.Quarter
        _activeTupletType.value = TupletType.None
    }

    /** Set whether multi selection is active. */
    fun enableMultiNoteSelection(enable: Boolean) {
        // Only flips the mode; existing highlights stay as they are.
        _isMultiNoteSelectionActive.value = enable
    }

    /** Highlight note, but unhighlight all other. */
    fun highlightSingleNote(key: Long) {
        // The key is passed to every line, so the caller needs no line index.
        noteLineStates.forEach {
            it.highlightSingleNote(key)
        }
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        setActiveNoteType()
    }

    /** Toggle highlighting of a note. */
    fun highlightNoteToggle(key: Long) {
        noteLineStates.forEach {
            it.highlightNoteToggle(key)
        }
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        setActiveNoteType()
    }

    /** Highlight note. */
    fun highlightNote(key: Long) {
        noteLineStates.forEach {
            it.highlightNote(key)
        }
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        setActiveNoteType()
    }

    /** Highlight all notes of one note line. */
    fun highlightNoteLine(noteLineIndex: Int) {
        // An invalid index highlights nothing, but the count and active values are still
        // recomputed.
        noteLineStates.getOrNull(noteLineIndex)?.highlightAllNotes()
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        setActiveNoteType()
    }

    /** Clear highlighted notes of one note line. */
    fun clearHighlightedNotes(noteLineIndex: Int) {
        noteLineStates.getOrNull(noteLineIndex)?.highlightedNotesClear()
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }
        setActiveNoteType()
    }

    /** Create a backup of the current state. */
    fun createBackup(): Backup {
        // The line keys are stored in line order; highlight state is not part of the backup.
        return Backup(
            rhythm = rhythm,
            noteLineKeys = noteLineStates.map { it.key }
        )
    }

    /** Load a backup and overwrite current state by it. */
    fun loadBackup(backup: Backup) {
        rhythm = backup.rhythm
        _numNotesTotal.intValue = rhythm.noteLists.sumOf { it.size }

        // Each position is made to hold the line state whose key the backup lists there. An
        // existing state is moved from elsewhere if one exists; otherwise a new one is built from
        // the backup rhythm. Example: current keys `[2, 3, 5]` and backup keys `[2, 5]` give `[2,
        // 5, 3]`, and the loop below then drops 3. Reused states keep their own highlights.
        backup.noteLineKeys.forEachIndexed { index, noteLineKey ->
            if (noteLineStates.getOrNull(index)?.key != noteLineKey) {
                val existingIndex = noteLineStates.indexOfFirst { it.key == noteLineKey }
                val noteLine = if (existingIndex >= 0) {
                    noteLineStates.removeAt(existingIndex)
                } else {
                    null
                }
                if (noteLine != null) {
                    noteLineStates.add(index, noteLine)
                } else {
                    noteLineStates.add(
                        index,
                        EditableNoteLineState(
                            lineIndex = index,
                            noteList = rhythm.get(index),
                            positions = rhythm.positions[index],
                            key = noteLineKey
                        )
                    )
                }
            }
        }
        // Trims surplus states so that `updateAllNoteLineStates` sees exactly one state per rhythm
        // line.
        while (noteLineStates.size > rhythm.noteLists.size) {
            noteLineStates.removeAt(noteLineStates.size -1)
        }

        updateAllNoteLineStates(rhythm)
        _numSelected.intValue = noteLineStates.sumOf { it.highlightedNotes.value.size }

        setActiveNoteType()
        onRhythmModified?.invoke()
    }

    /** Compute active note type for selected notes. */
    private fun setActiveNoteType() {
        // The volume is averaged over the highlighted notes. Note type, base duration and tuplet
        // type are each kept only if every highlighted note agrees, and become null otherwise.
        // Example: volumes 0.5 and 1.0 with durations Quarter and Eighth give an active volume of
        // 0.75 and a null duration.
        var noteType: NoteType?
        var noteDuration: NoteDuration?
        var tupletType: TupletType?

        var sumVolume = 0f
        var noteTypeUnambiguous = true
        var noteDurationUnambiguous = true
        var tupletTypeUnambiguous = true
        var numValues = 0
        noteType = null
        noteDuration = null
        tupletType = null
        noteLineStates.forEach {
            it.highlightedNotes.value.forEach { key ->
                val note = it.noteListAndPositions.value.noteList.firstOrNull{noteTmp -> noteTmp.key == key}
                if (note != null) {
                    sumVolume += note.volume
                    numValues += 1
                    if (noteType == null)
                        noteType = note.type
                    else if (noteType != note.type)
                        noteTypeUnambiguous = false
                    if (noteDuration == null) {
                        noteDuration = note.duration.getBaseType()
                    } else if (noteDuration != note.duration.getBaseType()) {
                        noteDurationUnambiguous = false
                    }
                    if (tupletType == null) {
                        tupletType = note.duration.getTupletType()
                    } else if (tupletType != note.duration.getTupletType()) {
                        tupletTypeUnambiguous = false
                    }
                }
            }
        }

        // With no highlighted notes found, the active values keep whatever they held before.
        if (numValues != 0) {
            _activeVolume.floatValue = sumVolume / numValues
            _activeNoteType.value = if (noteTypeUnambiguous) noteType else null
            _activeNoteDuration.value = if (noteDurationUnambiguous) noteDuration else null
            _activeTupletType.value = if (tupletTypeUnambiguous) tupletType else null
        }
    }

    /**
     * Plain holder filled by `createBackup` and consumed by `loadBackup`.
     */
    class Backup(
        val rhythm: MultipleNoteLists,
        val noteLineKeys: List<Long>
    )
}
