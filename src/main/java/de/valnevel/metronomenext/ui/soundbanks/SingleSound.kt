/*
 * Builds one row of a sound-choice list in Jetpack Compose, plus a mapping from a stored Sound to
 * the SoundSelection the row displays. SingleSound shows a note icon, the selection's name and,
 * for file-based selections, a status line, with a menu to open an audio file or switch to a
 * built-in sound, a rest or a sine. One remembered expanded flag is shared by the row click, the
 * menu button, the dropdown and the row colours. Picked files reach the caller through
 * onFileSelected, and the other menu entries call their own callbacks.
 */
package de.valnevel.metronomenext.ui.soundbanks

import android.annotation.SuppressLint
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.ConfigurationCompat
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.sounds.Sound
import de.valnevel.metronomenext.sounds.SoundBuiltIn
import de.valnevel.metronomenext.sounds.SoundExternalFile
import de.valnevel.metronomenext.sounds.SoundMute
import de.valnevel.metronomenext.sounds.SoundSine
import de.valnevel.metronomenext.ui.notes.SingleNote
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.utils.toNiceString
import kotlinx.coroutines.runBlocking

/**
 * Since the when has no else branch, it compiles only while these four cases cover every Sound
 * subtype, so a new subtype must get a branch here.
 */
fun Sound.toSoundSelection(): SoundSelection {
    return when (this) {
        is SoundMute -> SoundSelectionRest()
        is SoundBuiltIn -> SoundSelectionBuiltIn(record)
        is SoundExternalFile -> SoundSelectionFromImportedFile(name, filename)
        is SoundSine -> {
            SoundSelectionSine(
                frequency, durationInSeconds
            )
        }
    }
}
@Composable
fun SingleSound(
    noteType: NoteType,
    sound: SoundSelection,
    modifier: Modifier = Modifier,
    onFileSelected: (Uri) -> Unit = {},
    onBuiltInClicked: () -> Unit = {},
    onRestClicked: () -> Unit = {},
    onSineClicked: () -> Unit = {},
) {
    // This flag opens the dropdown, sets the selectable state and picks the colours. Plain
    // remember keeps it across recompositions but not across configuration changes.
    var expanded by remember { mutableStateOf(false) }

    // Keyed on onFileSelected so a new callback replaces the stored lambda. OpenDocument returns
    // null when the user cancels the picker, and that result is dropped.
    val onPickerResult = remember(onFileSelected) { { uri: Uri? ->
        if (uri != null)
            onFileSelected(uri)
    }
    }

    // The launcher is registered during composition, so it already exists before the Open file
    // item can launch it.
    val filePickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(), onPickerResult
    )
    val context = LocalContext.current

    // Remembered without keys, so the same toggle lambda is reused. It still sees the current flag
    // because it writes through the state delegate.
    val onClick = remember {{ expanded = !expanded }}

    ListItem(
        headlineContent = { Text(sound.name(context)) },
        modifier = modifier
            .selectable(
                expanded,
                interactionSource = remember { MutableInteractionSource() },
                indication = LocalIndication.current,
                onClick = onClick
            ),
        leadingContent = {
            SingleNote(
                type = noteType,
                noteLength = NoteDuration.Quarter,
                volume = 1.0f,
                modifier = Modifier.height(56.dp)
            )
        },
        supportingContent = {
            val resources = LocalResources.current
            if (sound is SoundSelectionFromFile) {
                // The first locale of the current configuration formats the duration, so the
                // decimal separator follows the device setting.
                val configuration = LocalConfiguration.current
                val locale = ConfigurationCompat.getLocales(configuration).get(0)
                @SuppressLint("StringFormatInvalid")
                val message by remember(sound) {
                    derivedStateOf {
                        // Order matters here: an error wins over loading, and loading wins over
                        // the sample report.
                        if (sound.error) {
                            Message(resources.getString(R.string.failed_to_load), true)
                        } else if (sound.loading) {
                            Message(resources.getString(R.string.loading), false)
                        } else {
                            // Reached only when neither error nor loading is set. runBlocking
                            // waits for the suspend samples() call before the message is built.
                            val samples = runBlocking { sound.samples() }
                            // Fewer kept samples than the whole file holds means the import was
                            // cut short, so this case is flagged as a warning. For example, 44100
                            // kept samples out of 88200 leads to the shortened message.
                            if (samples.samples.size < samples.numSamplesWholeFile) {
                                // Float division keeps fractions. For example, 22050 samples at
                                // 44100 Hz gives 0.5 seconds, where integer division would give 0.
                                val duration = samples.samples.size.toFloat() / samples.sampleRate
                                val durationString = duration.toNiceString(locale = locale)
                                Message(
                                    resources.getString(
                                        R.string.shortened_to_x_seconds, durationString
                                    ), true
                                )
                            } else {
                                // The whole file was kept, so the same duration formula feeds a
                                // non-warning message.
                                val duration = samples.samples.size.toFloat() / samples.sampleRate
                                val durationString = duration.toNiceString(locale = locale)
                                Message(
                                    resources.getString(
                                        R.string.imported_x_seconds, durationString
                                    ), false
                                )
                            }
                        }
                    }
                }
                // Warnings use the theme's error colour, and Color.Unspecified leaves other
                // messages in the default text colour.
                Text(
                    text = message.message,
                    color = if (message.isWarning) MaterialTheme.colorScheme.error else Color.Unspecified
                )
            }
        },
        trailingContent = {
            Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
                // This sets the flag to true rather than toggling it, so the button only opens the
                // menu. Closing happens through the menu items or dismissal.
                IconButton(onClick = { expanded = true }) {
                    Icon(
                        Icons.Default.Menu,
                        contentDescription = stringResource(R.string.content_desc_options)
                    )
                }
                // Dismissing by tapping outside only closes the menu and calls no callback.
                DropdownMenu(
                    expanded = expanded, onDismissRequest = { expanded = false }
                ) {
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.open_file)) },
                        onClick = {
                            expanded = false
                            filePickerLauncher.launch(arrayOf("audio/*"))
                        },
                        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) })
                    // Each remaining item closes the menu first and then calls its callback, so
                    // the row is collapsed by the time the caller reacts.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.built_in_sound)) },
                        onClick = {
                            expanded = false
                            onBuiltInClicked()
                        },
                        leadingIcon = { Icon(Icons.Default.List, contentDescription = null) })
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.note_rest)) },
                        onClick = {
                            expanded = false
                            onRestClicked()
                        },
                        leadingIcon = { Icon(Icons.Default.Clear, contentDescription = null) })
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.sine)) },
                        onClick = {
                            expanded = false
                            onSineClicked()
                        },
                        leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) })
                }
            }
        },
        colors = if (!expanded) {
            // The default colours apply while the menu is closed, and the secondary-container
            // palette marks the row while it is open.
            ListItemDefaults.colors()
        } else {
            ListItemDefaults.colors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                headlineColor = MaterialTheme.colorScheme.onSecondaryContainer,
                leadingIconColor = MaterialTheme.colorScheme.onSecondaryContainer,
                trailingIconColor = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
    )
}

/**
 * The preview uses the first NoteType and a rest selection, with all callbacks left as their no-op
 * defaults.
 */
@Preview
@Composable
private fun SingleSoundPreview() {
    MetronomeTheme {
        SingleSound(NoteType.entries.first(), SoundSelectionRest())
    }
}
