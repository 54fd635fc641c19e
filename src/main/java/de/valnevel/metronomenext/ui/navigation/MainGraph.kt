/*
 * Registers the main navigation destinations: the metronome screen, the scenes screen, and dialogs
 * that edit metronome, widget, scene and effect settings. Each destination reads its arguments
 * with toRoute and shows its screen or dialog. On confirmation it writes the result into the
 * shared data holders passed to mainGraph, then pops itself with navigateUp; on cancel it only
 * pops. Effect dialogs add an effect whose key is Long.MAX_VALUE and modify any other. The scenes
 * destination can receive serialized scenes in its route and appends them to its view model's list
 * once.
 */
package de.valnevel.metronomenext.ui.navigation

import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.window.DialogProperties
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import androidx.navigation.compose.dialog
import androidx.navigation.toRoute
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.ui.dialogs.AddWidgetDialog
import de.valnevel.metronomenext.ui.dialogs.BeatDurationTypeDialog
import de.valnevel.metronomenext.ui.dialogs.BpmDialog
import de.valnevel.metronomenext.ui.dialogs.ModifySpeedEffectDialog
import de.valnevel.metronomenext.ui.dialogs.RandomMuteDialog
import de.valnevel.metronomenext.ui.dialogs.RhythmDialog
import de.valnevel.metronomenext.ui.dialogs.RhythmDialogState
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialog
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialogOption
import de.valnevel.metronomenext.ui.dialogs.SpeedWheelSensitivityDialog
import de.valnevel.metronomenext.ui.dialogs.StopPlaybackEffectDialog
import de.valnevel.metronomenext.ui.dialogs.StopwatchEffectDialog
import de.valnevel.metronomenext.ui.dialogs.TapInDialog
import de.valnevel.metronomenext.ui.dialogs.TickBarStyleDialog
import de.valnevel.metronomenext.ui.dialogs.VolumeEffectDialog
import de.valnevel.metronomenext.ui.layouts.MetronomeScreen
import de.valnevel.metronomenext.ui.layouts.ScenesScreen
import de.valnevel.metronomenext.ui.viewmodels.ScenesViewModel
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

/**
 * Accepts a comma as the decimal separator by turning every comma into a dot before trimming and
 * parsing. For example, " 120,5 " becomes 120.5. Text with two separators such as "1,2,3" becomes
 * "1.2.3" and yields null, as does blank text.
 */
private fun stringToFloat(text: String): Float? {
    return text.replace(",", ".").trim().toFloatOrNull()
}

/**
 * The data holders are captured by the destination lambdas below, so every destination reads and
 * writes the same instances. The controller is used both to open further destinations and to pop
 * the current one.
 */
fun NavGraphBuilder.mainGraph(
    controller: NavController,
    metronomeData: MetronomeData,
    playerData: PlayerData,
    uiData: UIData,
    settingsData: SettingsData,
    scenesData: ScenesData
) {
    // Whatever route object the screen hands to onOpenDialog is navigated to unchanged, so any
    // dialog below can be opened from here.
    composable<MetronomeRoute> {
        MetronomeScreen(
            metronomeData,
            playerData,
            uiData,
            settingsData,
            scenesData,
            modifier = Modifier.fillMaxSize(),
            onOpenDialog = { controller.navigate(it) },
            onOpenPreferences = { controller.navigate(PreferencesGraphRoute) }
        )
    }

    composable<ScenesRoute> {
        // newScenesSerialized carries scenes to import; an empty string means there is nothing to
        // load.
        val route = it.toRoute<ScenesRoute>()
        // The view model is scoped to this back stack entry, so the editable list outlives
        // recompositions and configuration changes while the entry stays on the stack.
        val viewModel = hiltViewModel<ScenesViewModel>()
        val context = LocalContext.current
        val resources = LocalResources.current

        // Keyed on the serialized text, so a recomposition with the same route does not append the
        // loaded scenes a second time. A different text starts the effect again. The saved flag
        // keeps a recreated activity, whose view model still holds the scenes, from adding them
        // again.
        var scenesAdded by rememberSaveable(route.newScenesSerialized) { mutableStateOf(false) }
        LaunchedEffect(key1 = route.newScenesSerialized) {

            // Both conditions are needed: the text check skips the ordinary case with nothing to
            // import, and the flag skips a second append after the activity is recreated.
            if (route.newScenesSerialized != "" && !scenesAdded) {
                // Only the second component of the deserialized result is used; the first is
                // discarded.
                val (_, newScenes) = SceneIO.deserialize(route.newScenesSerialized)

                // If the text holds no scenes, there is no toast and no append, and the flag stays
                // false.
                if (newScenes.isNotEmpty()) {
                    // Wait briefly before adding the loaded scenes to the list
                    delay(100.milliseconds)

                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument. With 3 scenes, the plural form for 3 is chosen and 3 is
                    // filled into the text.
                    Toast.makeText(
                        context,
                        resources.getQuantityString(
                            R.plurals.load_scenes,
                            newScenes.size,
                            newScenes.size
                        ),
                        Toast.LENGTH_LONG
                    ).show()

                    // The selection is cleared after appending, so the list does not start in a
                    // selection state. The flag is set last; if the effect is cancelled during the
                    // delay, nothing is appended and the flag stays false.
                    viewModel.editableList.appendItems(newScenes)
                    viewModel.editableList.clearSelectedItems()
                    scenesAdded = true
                }
            }
        }

        // Editing and copying a scene both open the scene name dialog with setAsActiveScene false.
        // This means the active scene is refreshed only when its key matches the result. The tick
        // style callback ignores its argument and passes 0L, the current scenes style and two true
        // flags. The tick bar dialog then writes to scenesData when useScenesScenesInsteadOfWidget
        // is set.
        ScenesScreen(
            data = viewModel,
            playerData = playerData,
            onClose = { controller.navigateUp() },
            showEditOptions = true,
            onEditScene = { controller.navigate(
                SceneNameDialogRoute(
                    initialScene = it,
                    sceneNameDialogOption = SceneNameDialogOption.Edit,
                    setAsActiveScene = false
                )
            ) },
            onEditSceneCopy = { controller.navigate(
                SceneNameDialogRoute(
                    initialScene = it,
                    sceneNameDialogOption = SceneNameDialogOption.Copy,
                    setAsActiveScene = false
                ))
            },
            onEditTickVisualizationStyle = { _ ->
                controller.navigate(
                    TickBarStyleDialogRoute(
                        0L,
                        scenesData.tickBarStyle.value,
                        true,
                        true
                    )
                )
            }
        )
    }

    // The chosen type is stored before the dialog pops itself; closing pops it without changing
    // anything.
    dialog<BeatDurationTypeDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<BeatDurationTypeDialogRoute>()
        BeatDurationTypeDialog(
            initialBeatDurationType = route.initialDuration,
            onSetBeatDurationType = {
                metronomeData.setBeatDurationType(it)
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() }
        )
    }
    // Text that does not parse, such as "abc", leaves the tempo unchanged, but the dialog still
    // closes.
    dialog<BpmDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<BpmDialogRoute>()
        BpmDialog(
            onSetBpm = { newBpmText ->
                stringToFloat(newBpmText)?.let { newBpm ->
                    metronomeData.setBeatsPerMinute(newBpm)
                }
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() },
            initialBpm = route.initialBpm
        )
    }
    // The route decides the target. With useScenesScenesInsteadOfWidget the style goes to the
    // scenes screen; otherwise it goes to the widget identified by widgetKey.
    dialog<TickBarStyleDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<TickBarStyleDialogRoute>()
        TickBarStyleDialog(
            initialTickBarStyle = route.initialStyle,
            followMainThemeEnabled = route.followMainThemeEnabled,
            onValueChanged = { newStyle ->
                if (route.useScenesScenesInsteadOfWidget)
                    scenesData.setTickBarStyle(newStyle)
                else
                    uiData.setTickBarVisualizationStyle(route.widgetKey, newStyle)
                controller.navigateUp()
            },
            onDismiss = { controller.navigateUp() }
        )
    }

    // The new sensitivity is stored for the single widget named by widgetKey in the route.
    dialog<SpeedWheelSensitivityDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<SpeedWheelSensitivityDialogRoute>()
        SpeedWheelSensitivityDialog(
            onSetSensitivity = { newSensitivity ->
                uiData.setSpeedWheelSensitivity(route.widgetKey, newSensitivity)
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() },
            initialStepsPerCm = route.initialStepsPerCm
        )
    }

    // This is a full composable destination rather than a dialog. The factory's initializer runs
    // only when no RhythmDialogState exists yet for this back stack entry. The state is therefore
    // seeded from route.initialRhythm once and keeps its edits across recompositions.
    composable<RhythmDialogRoute> {
        val route = it.toRoute<RhythmDialogRoute>()
        val state: RhythmDialogState = viewModel(
            factory = viewModelFactory {
                initializer { RhythmDialogState(route.initialRhythm, playerData) }
            }
        )
        // The rhythm is written to metronomeData only on save; dismissing leaves it untouched.
        RhythmDialog(
            state = state,
            onDismiss = { controller.navigateUp() },
            onSaveClicked = { newRhythm ->
                metronomeData.setRhythm(newRhythm)
                controller.navigateUp()
            }
        )
    }

    // Each branch of the when yields the scene returned by addScene or modifyScene, and that
    // result is used below to decide about the active scene.
    dialog<SceneNameDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<SceneNameDialogRoute>()
        SceneNameDialog(
            onSetScene = { newScene ->
                val scene = when (route.sceneNameDialogOption) {
                    SceneNameDialogOption.Save -> {
                        scenesData.addScene(newScene)
                    }
                    SceneNameDialogOption.Edit -> {
                        // Modify the selected scene
                        scenesData.modifyScene(newScene)
                    }
                    SceneNameDialogOption.Copy -> {
                        // Add the copy right after the original scene
                        val oldSceneIndex = scenesData.scenes.value.indexOfKey(newScene.key)
                        // If the original sits at index 2, the copy is inserted at 3. If the key
                        // is not found, -1 is passed on to addScene.
                        val newSceneIndex = if (oldSceneIndex != -1) oldSceneIndex + 1 else -1
                        scenesData.addScene(newScene, newSceneIndex)
                    }
                }
                if (!route.setAsActiveScene) {
                    // Update the active scene only if it is the scene which was changed
                    val activeScene = scenesData.activeScene.value
                    if (activeScene != null && activeScene.key == scene.key)
                        scenesData.setActiveScene(scene)
                } else {
                    scenesData.setActiveScene(scene)
                }
                controller.navigateUp()
            },
            onClose = {
                controller.navigateUp()
            },
            initialScene = route.initialScene,
            sceneNameDialogOption = route.sceneNameDialogOption
        )
    }

    // The widget dialog is popped before any follow-up navigation, so a configuration dialog
    // replaces it on the back stack. Closing that dialog then returns straight to the screen
    // beneath.
    dialog<AddWidgetDialogRoute>(dialogProperties = DialogProperties()) {
        AddWidgetDialog(
            data = metronomeData,
            onSetWidget = { newEffect ->
                controller.navigateUp()
                when(newEffect) {
                    is RandomMuteEffect -> {
                        // Random mute, speed change, stop playback and stopwatch effects open
                        // their configuration dialog with the new effect as its initial value.
                        // That dialog adds or modifies it according to its key.
                        controller.navigate(
                            RandomMuteDialogRoute(newEffect)
                        )
                    }
                    is ModifySpeedEffect -> {
                        controller.navigate(
                            ModifySpeedEffectDialogRoute(newEffect)
                        )
                    }
                    is StopPlaybackEffect -> {
                        controller.navigate(
                            StopPlaybackEffectDialogRoute(newEffect)
                        )
                    }
                    is VolumeEffect -> {
                        // Volume and tap-in effects are added immediately, without opening a
                        // dialog.
                        metronomeData.addEffect(newEffect)
                    }
                    is TapInEffect -> {
                        metronomeData.addEffect(newEffect)
                    }
                    is StopwatchEffect -> {
                        controller.navigate(
                            StopwatchEffectDialogRoute(newEffect)
                        )
                    }
                }
            },
            onClose = { controller.navigateUp() }
        )
    }
    // The initial effect comes from the route, either a new effect from the widget dialog or an
    // existing one being edited.
    dialog<RandomMuteDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<RandomMuteDialogRoute>()
        RandomMuteDialog(
            initialRandomMute = route.initialRandomMute,
            onSetRandomMute = { newEffect ->
                // If the key is Long.MAX_VALUE it is an invalid key, which is used to
                // indicate that a new effect is created and not just that we modified an
                // existing one.
                if (newEffect.key == Long.MAX_VALUE)
                    metronomeData.addEffect(newEffect)
                else
                    metronomeData.modifyEffect(newEffect)
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() }
        )
    }
    // The step and limits are collected with lifecycle awareness, so the dialog recomposes when
    // either changes. The step is converted to Float for the dialog.
    dialog<ModifySpeedEffectDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<ModifySpeedEffectDialogRoute>()
        val beatsPerMinuteStep = metronomeData.beatsPerMinuteStep.collectAsStateWithLifecycle()
        val beatsPerMinuteLimit = metronomeData.beatsPerMinuteLimits.collectAsStateWithLifecycle()

        ModifySpeedEffectDialog(
            initialModifiedSpeedEffect = route.initialModifiedSpeedEffect,
            limits = beatsPerMinuteLimit.value,
            beatsPerMinuteStep = beatsPerMinuteStep.value.toFloat(),
            onSetSpeedEffect = { newEffect ->
                // If the key is Long.MAX_VALUE it is an invalid key, which is used to
                // indicate that a new effect is created and not just that we modified an
                // existing one.
                if (newEffect.key == Long.MAX_VALUE)
                    metronomeData.addEffect(newEffect)
                else
                    metronomeData.modifyEffect(newEffect)
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() }
        )
    }

    // This follows the same add-or-modify rule keyed on Long.MAX_VALUE as the other effect
    // dialogs.
    dialog<StopPlaybackEffectDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<StopPlaybackEffectDialogRoute>()
        StopPlaybackEffectDialog(
            initialEffect = route.initialPlaybackEffect,
            onConfirmed = { newEffect ->
                // If the key is Long.MAX_VALUE it is an invalid key, which is used to
                // indicate that a new effect is created and not just that we modified an
                // existing one.
                if (newEffect.key == Long.MAX_VALUE)
                    metronomeData.addEffect(newEffect)
                else
                    metronomeData.modifyEffect(newEffect)
                controller.navigateUp()
            },
            onDismiss = { controller.navigateUp() }
        )
    }

    // Volume effects are edited here; a key of Long.MAX_VALUE still adds the effect as new.
    dialog<VolumeEffectDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<VolumeEffectDialogRoute>()
        VolumeEffectDialog(
            initialEffect = route.initialVolumeEffect,
            onValueChanged = { newEffect ->
                // If the key is Long.MAX_VALUE it is an invalid key, which is used to
                // indicate that a new effect is created and not just that we modified an
                // existing one.
                if (newEffect.key == Long.MAX_VALUE) {
                    metronomeData.addEffect(newEffect)
                }
                else {
                    metronomeData.modifyEffect(newEffect)
                }
                controller.navigateUp()
            },
            onDismiss = { controller.navigateUp() }
        )
    }

    // Tap-in effects follow the same add-or-modify rule, closing the dialog afterwards.
    dialog<TapInEffectDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<TapInEffectDialogRoute>()
        TapInDialog(
            initialTapInEffect = route.initialTapInEffect,
            onSetTapInEffect = { newEffect ->
                // If the key is Long.MAX_VALUE it is an invalid key, which is used to
                // indicate that a new effect is created and not just that we modified an
                // existing one.
                if (newEffect.key == Long.MAX_VALUE) {
                    metronomeData.addEffect(newEffect)
                }
                else {
                    metronomeData.modifyEffect(newEffect)
                }
                controller.navigateUp()
            },
            onClose = { controller.navigateUp() }
        )
    }

    // A stopwatch effect whose key is Long.MAX_VALUE is new and is added; any other key modifies
    // the existing effect.
    dialog<StopwatchEffectDialogRoute>(dialogProperties = DialogProperties()) {
        val route = it.toRoute<StopwatchEffectDialogRoute>()
        StopwatchEffectDialog(
            initialEffect = route.initialStopwatchEffect,
            onConfirmed = { newStopwatchEffect ->
                if (newStopwatchEffect.key == Long.MAX_VALUE)
                    metronomeData.addEffect(newStopwatchEffect)
                else
                    metronomeData.modifyEffect(newStopwatchEffect)
                controller.navigateUp()
            },
            onDismiss = { controller.navigateUp() }
        )
    }
}
