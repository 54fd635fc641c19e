/*
 * Serializable route that carries a NoteType as its only argument, so it can be encoded as a
 * destination.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.notes.NoteType
import kotlinx.serialization.Serializable

@Serializable
data class BuiltInSoundDialogRoute(val noteType: NoteType)
