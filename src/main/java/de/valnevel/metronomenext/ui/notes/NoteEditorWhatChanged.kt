/*
 * Tells which of a note's value groups an edit changed.
 */
package de.valnevel.metronomenext.ui.notes

/** The group of values of a note that an edit in NoteEditor changed. */
enum class NoteEditorWhatChanged {
    Volume, NoteType, NoteDuration
}
