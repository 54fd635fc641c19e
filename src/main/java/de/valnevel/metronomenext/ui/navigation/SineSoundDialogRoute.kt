/*
 * Serializable navigation route to the sine sound dialog, carrying the NoteType it is opened for.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.notes.NoteType
import kotlinx.serialization.Serializable

@Serializable
data class SineSoundDialogRoute(
    val noteType: NoteType
)
