/*
 * Small composables supply the rhythm dialog's title, back icon, save label, and the text and icon
 * of the delete-all button, each read from string or drawable resources when it composes. A sample
 * content builds a RhythmDialogState on two note lines and shows RhythmDialog with it. The state
 * is created inside remember, so recompositions keep the same state and its edited note lines
 * instead of resetting them.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.resources.PlayerDataTest

import kotlinx.collections.immutable.persistentListOf

@Composable
internal fun RhythmDialogTitle() {
    Text(stringResource(R.string.rhythm))
}

@Composable
internal fun RhythmDialogBackIcon() {
    Icon(ImageVector.vectorResource(R.drawable.arrow_back_24px), stringResource(R.string.navigate_back))
}

@Composable
internal fun RhythmDialogSaveText() {
    Text(stringResource(R.string.save))
}

/** Text of the button that deletes all note lines. */
@Composable
internal fun RhythmDialogExtendedFabText() {
    Text(stringResource(R.string.delete_items))
}

@Composable
internal fun RhythmDialogExtendedFabIcon() {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(ImageVector.vectorResource(R.drawable.ic_delete_sweep), contentDescription = null)
}

/** The dialog on a rhythm of two lines, a bar of quarters and a bar of eighth triplets. */
@Composable
internal fun RhythmDialogTestContent() {
    val state = remember {
        // Only the first quarter is set to GPrime; the other three use Note's defaults.
        val quarters = persistentListOf(Note(NoteType.GPrime), Note(), Note(), Note())
        val triplets = persistentListOf(*Array(6) { Note(NoteType.HiHat, duration = NoteDuration.EighthTriplet) })
        RhythmDialogState(MultipleNoteLists(quarters, triplets), PlayerDataTest())
    }
    RhythmDialog(state)
}
