/*
 * Adds two navigation graphs to the app's navigation builder: a preferences graph and a sound bank
 * editor graph. The preferences graph opens on the preferences screen, which opens the settings
 * dialogs and the sound bank list. Each settings dialog reads from and writes to the shared data
 * objects passed in, then pops itself. The sound bank list pushes the editor graph with the bank's
 * name, the bank and a key, where a key of Long.MAX_VALUE marks a new bank. The editor screen and
 * its two sound dialogs share one editor state, which is scoped to the editor graph's back stack
 * entry, so changes made in a dialog show up in the editor.
 */
package de.valnevel.metronomenext.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.navigation
import androidx.navigation.toRoute

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SoundsData
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.sounds.SoundRecord
import de.valnevel.metronomenext.ui.dialogs.BuiltInSoundDialog
import de.valnevel.metronomenext.ui.dialogs.SineSoundDialog
import de.valnevel.metronomenext.ui.layouts.PreferencesScreen
import de.valnevel.metronomenext.ui.layouts.SoundBankScreen
import de.valnevel.metronomenext.ui.preferences.AboutDialog
import de.valnevel.metronomenext.ui.preferences.AppearanceDialog
import de.valnevel.metronomenext.ui.preferences.LanguageDialog
import de.valnevel.metronomenext.ui.preferences.RangeDialog
import de.valnevel.metronomenext.ui.preferences.ResetDialog
import de.valnevel.metronomenext.ui.soundbanks.SoundBankEditor
import de.valnevel.metronomenext.ui.soundbanks.SoundBankEditorState
import de.valnevel.metronomenext.ui.soundbanks.SoundSelectionSine
import de.valnevel.metronomenext.ui.viewmodels.SoundBankViewModel

import kotlinx.coroutines.launch

/**
 * Returns the editor state shared by every destination inside the editor graph. It looks up the
 * graph's own back stack entry, reads the name, bank and stable id from its route, and keeps the
 * view model in that entry's store. A SoundBankEditorGraphRoute must be on the back stack, or
 * getBackStackEntry throws.
 */
@Composable
private fun createSoundBankEditorViewModel(
    controller: NavController,
    entry: NavBackStackEntry
): SoundBankEditorState {
    // The lookup runs again only when the calling entry changes, so recompositions reuse the graph
    // entry.
    val graphEntry = remember(entry) { controller.getBackStackEntry<SoundBankEditorGraphRoute>() }
    val graphRoute = graphEntry.toRoute<SoundBankEditorGraphRoute>()

    // The factory is used only when the store has no instance yet, so route arguments seed the
    // state once and later visits get the existing state.
    val factory = remember { SoundBankEditorState.Companion.Factory(graphRoute.name, graphRoute.soundBank, graphRoute.stableId) }
    // The owner is the graph entry, not the caller's entry, so the editor screen and both dialogs
    // get the same instance.
    return viewModel(viewModelStoreOwner = graphEntry, factory = factory)
}

fun NavGraphBuilder.preferenceGraph(
    controller: NavController,
    settingsData: SettingsData,
    metronomeData: MetronomeData,
    soundsData: SoundsData,
    playerData: PlayerData
) {
    // PreferencesRoute is the start destination of this graph.
    navigation<PreferencesGraphRoute>(PreferencesRoute) {
        composable<PreferencesRoute> {
            PreferencesScreen(
                settingsData = settingsData, metronomeData = metronomeData, soundsData = soundsData,
                onNavigateUp = { controller.navigateUp() },
                onAppearanceClick = { controller.navigate(AppearanceDialogRoute) },
                onLanguageClick = { controller.navigate(LanguageDialogRoute) },
                onResetClick = { controller.navigate(ResetDialogRoute) },
                onAboutClick = { controller.navigate(AboutDialogRoute) },
                onRangeClick = { controller.navigate(RangeDialogRoute) },
                onSoundsClick = { controller.navigate(SoundBankRoute) }
            )
        }
        // Collecting with lifecycle stops the flow while the dialog is not at least started, and a
        // choice is written straight to the settings.
        dialog<AppearanceDialogRoute> {
            val appearance by settingsData.appearance.collectAsStateWithLifecycle()
            AppearanceDialog(
                appearance = appearance,
                onUpdateAppearance = {a -> settingsData.setAppearance(a)},
                navigateUp = { controller.navigateUp() }
            )
        }
        dialog<LanguageDialogRoute> {
            LanguageDialog(navigateUp = { controller.navigateUp() })
        }
        // Confirming clears the settings, then the metronome settings, then resets the active
        // sound bank to the default, and only then closes the dialog.
        dialog<ResetDialogRoute> {
            ResetDialog(
                onReset = { settingsData.reset(); metronomeData.resetOnlySettings(); soundsData.resetActiveSoundBankToDefault(); controller.navigateUp() },
                navigateUp = { controller.navigateUp() }
            )
        }
        dialog<AboutDialogRoute> {
            AboutDialog(versionInformation = playerData.playerMetadata, navigateUp = {controller.navigateUp()})
        }
        // The dialog starts from the current limits, and a confirmed pair is stored as new limits
        // before the dialog closes.
        dialog<RangeDialogRoute> {
            val range by metronomeData.beatsPerMinuteLimits.collectAsStateWithLifecycle()
            RangeDialog(
                minimum = range.min,
                maximum = range.max,
                navigateUp = { controller.navigateUp() },
                updateMinMax = { min, max ->
                    metronomeData.setBeatsPerMinuteLimits(MetronomeData.BeatsPerMinuteLimits(min, max))
                    controller.navigateUp()
                }
            )
        }
        composable<SoundBankRoute> {
            val context = LocalContext.current

            // The view model is scoped to this list entry by Hilt.
            val soundBankViewModel = hiltViewModel<SoundBankViewModel>()
            // A new bank starts empty with an empty name and key Long.MAX_VALUE. To edit a copy,
            // the name gets a localized suffix and the key is also Long.MAX_VALUE, so saving adds
            // a bank instead of overwriting. For a bank named Wood, the copy is named "Wood (" +
            // the copy_noun string + ")". Editing in place passes the bank's own key.
            SoundBankScreen(
                state = soundBankViewModel,
                navigateBack = { controller.navigateUp() },
                canEdit = true,
                onAddSoundBankClick = { controller.navigate(SoundBankEditorGraphRoute.create("", SoundBank(), Long.MAX_VALUE)) },
                onEditSoundBankClick = { bank, copyToEdit ->
                    val name = if (copyToEdit)
                        bank.name.asString(context) + " (" + context.getString(R.string.copy_noun) + ")"
                    else
                        bank.name.asString(context)

                    controller.navigate(
                        SoundBankEditorGraphRoute.create(
                            name,
                            bank,
                            if (copyToEdit) Long.MAX_VALUE else bank.key
                        )
                    )
                }
            )
        }
    }

    // This graph sits beside the preferences graph, and SoundBankEditorRoute is its start
    // destination.
    navigation<SoundBankEditorGraphRoute>(SoundBankEditorRoute) {
        composable<SoundBankEditorRoute> { navBackStackEntry ->
            val soundBankEditorState = createSoundBankEditorViewModel(controller, navBackStackEntry)
            val context = LocalContext.current
            val coroutineScope = rememberCoroutineScope()
            SoundBankEditor(
                state = soundBankEditorState,
                navigateUp = { controller.navigateUp() },
                onBuiltInSoundClick = {noteType ->  controller.navigate(BuiltInSoundDialogRoute(noteType))},
                onSineSoundClick = {noteType ->  controller.navigate(SineSoundDialogRoute(noteType))},
                onSaveButtonClick = {
                    coroutineScope.launch {
                        // The conversion runs in a coroutine tied to this composition. The bank is
                        // built from the edited state, with imported sound files resolved against
                        // the imported sounds folder.
                        val soundBank = soundBankEditorState.toSoundBank(context, soundsData.importedSoundsFolder)
                        // A null result saves nothing, but the editor still closes below.
                        if (soundBank != null) {
                            // Long.MAX_VALUE marks a bank with no stored key yet, so it is added.
                            // Any other key replaces the bank that has that key.
                            if (soundBank.key == Long.MAX_VALUE)
                                soundsData.addSoundBank(soundBank)
                            else
                                soundsData.modifySoundBank(soundBank)
                        }
                        // The editor closes whether or not a bank was saved.
                        controller.navigateUp()
                    }
                }
            )
        }
        // The typeMap, deepLinks and dialogProperties arguments are given explicitly with empty or
        // default values.
        dialog<BuiltInSoundDialogRoute>(
            typeMap = emptyMap(),
            deepLinks = emptyList(),
            dialogProperties = DialogProperties()
        ) { navBackStackEntry ->
            val soundBankEditorState = createSoundBankEditorViewModel(controller, navBackStackEntry)
            // The route holds the note type whose sound is being chosen.
            val route: BuiltInSoundDialogRoute = navBackStackEntry.toRoute()

            // When the note type has no sound record yet, the dialog starts from SoundRecord.Base.
            BuiltInSoundDialog(
                noteType = route.noteType,
                soundRecord = soundBankEditorState.getSoundRecord(route.noteType) ?: SoundRecord.Base,
                onCancel = { controller.navigateUp() },
                onSave = { noteType, soundRecord ->
                    soundBankEditorState.setSoundToBuiltIn(noteType, soundRecord)
                    controller.navigateUp()
                }
            )
        }
        dialog<SineSoundDialogRoute>(
            typeMap = emptyMap(),
            deepLinks = emptyList(),
            dialogProperties = DialogProperties()
        ) { navBackStackEntry ->
            val soundBankEditorState = createSoundBankEditorViewModel(controller, navBackStackEntry)
            val route: SineSoundDialogRoute = navBackStackEntry.toRoute()

            // Initial values are read only once, when the dialog is opened.
            val frequency  = remember {
                (soundBankEditorState.get(route.noteType) as? SoundSelectionSine)?.frequency ?: 440f
            }
            // If the current selection is not a sine sound, the dialog starts at 440 Hz for 0.1
            // seconds.
            val durationInSeconds = remember {
                (soundBankEditorState.get(route.noteType) as? SoundSelectionSine)?.durationInSeconds ?: 0.1f

            }

            // Each confirmed change writes a sine sound for the note into the shared state and
            // closes the dialog. The lambda's frequency and duration parameters shadow the
            // remembered initial values.
            SineSoundDialog(
                noteType = route.noteType,
                initialFrequency = frequency,
                initialDurationInSeconds = durationInSeconds,
                onDismiss = { controller.navigateUp() },
                onValueChanged = { noteType, frequency, durationInSeconds  ->
                    soundBankEditorState.setSoundToSine(noteType, frequency, durationInSeconds)
                    controller.navigateUp()
                }
            )
        }
    }
}
