/*
 * Lets the user pick one of the built-in recordings for a note type with radio buttons and passes
 * the note type and the pick to onSave on confirm; abort and dismissal call onCancel.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.sounds.SoundRecord
import de.valnevel.metronomenext.ui.components.RadioButtonLine

/** Choice of a built-in recording for a note type. */
@Composable
fun BuiltInSoundDialog(
    noteType: NoteType,
    soundRecord: SoundRecord,
    onCancel: () -> Unit,
    onSave: (NoteType, SoundRecord) -> Unit
) {
    // The pick starts at soundRecord and lives only in this dialog until it is saved.
    var selected by remember { mutableStateOf(soundRecord) }
    MetronomeDialog(
        title = R.string.built_in_sound,
        icon = R.drawable.library_music_24px,
        confirmText = R.string.save,
        negativeButtonText = R.string.abort,
        onConfirm = { onSave(noteType, selected) },
        onDismiss = onCancel
    ) {
        // One line per recording, in enum declaration order.
        SoundRecord.entries.forEach { record ->
            RadioButtonLine(selected == record, record.nameResId, onClick = { selected = record })
        }
    }
}
