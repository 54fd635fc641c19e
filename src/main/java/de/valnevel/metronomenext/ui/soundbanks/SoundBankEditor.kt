/*
 * Shows the screen for editing a sound bank. A top bar holds the back and save actions, and below
 * it a lazy list holds a name field and one SingleSound row per note type. Every value is read
 * from and written to SoundBankEditorState, so the screen keeps no state itself. Name edits, file
 * picks and rests go straight into the state. Built-in and sine choices are passed to the caller
 * together with their note type.
 */
package de.valnevel.metronomenext.ui.soundbanks

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteType

/** Editor of a sound bank: its name and, for every note type, its sound. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SoundBankEditor(
    state: SoundBankEditorState,
    navigateUp: () -> Unit,
    onBuiltInSoundClick: (NoteType) -> Unit,
    onSineSoundClick: (NoteType) -> Unit,
    onSaveButtonClick: () -> Unit
) {
    // The context is read during composition and passed to setSoundToFile, which loads the picked
    // file with its application context in the background.
    val context = LocalContext.current
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.sound_editor)) },
                navigationIcon = {
                    IconButton(onClick = navigateUp) {
                        // The back icon has a content description, so screen readers announce the
                        // navigation button.
                        Icon(painterResource(R.drawable.arrow_back_24px), stringResource(R.string.navigate_back))
                    }
                },
                actions = { TextButton(onClick = onSaveButtonClick) { Text(stringResource(R.string.save)) } }
            )
        }
    ) { padding ->
        LazyColumn(contentPadding = padding) {
            // The name field is the list's first item, so it scrolls away with the sounds.
            item {
                // Every keystroke is written to state.name, which is Compose state, so the field
                // recomposes with the new text. toSoundBank later uses this name for the saved
                // bank.
                TextField(
                    value = state.name,
                    onValueChange = { state.name = it },
                    label = { Text(stringResource(R.string.sound_bank_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(16.dp)
                )
            }
            // NoteType.entries sets both which rows exist and their order. Each lambda captures
            // its own noteType, so a row's actions only change that note type's sound.
            // state[noteType] reads the Compose state map, so any setter's change shows up here.
            items(NoteType.entries) { noteType ->
                SingleSound(
                    noteType = noteType,
                    sound = state[noteType],
                    onFileSelected = { state.setSoundToFile(context, noteType, it) },
                    onBuiltInClicked = { onBuiltInSoundClick(noteType) },
                    onRestClicked = { state.setSoundToRest(noteType) },
                    onSineClicked = { onSineSoundClick(noteType) }
                )
            }
        }
    }
}
