package de.valnevel.metronomenext.ui.viewmodels

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.scenes.SceneList
import de.valnevel.metronomenext.ui.layouts.ScenesScreenData
import de.valnevel.metronomenext.ui.utils.EditableListData
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import javax.inject.Inject

@HiltViewModel
class ScenesViewModel @Inject constructor(
    val scenesResources: ScenesDataStore,
    val metronomeDataStore: MetronomeDataStore,
    val uiDataStore: UIDataStore,
    val applicationScope: CoroutineScope
) : ViewModel(), ScenesScreenData {

    private val predefinedScenes = persistentListOf<Scene>()
    private val predefinedListExpanded = MutableStateFlow<Boolean>(true)
    private val editableListExpanded = MutableStateFlow<Boolean>(true)
    /**
     * drop(1) skips the value the StateFlow replays at once, because that same value is already
     * passed as the initial state below.
     */
    private val scenesList = scenesResources.scenes.drop(1).map { it.scenes }.stateIn(
        viewModelScope, SharingStarted.Eagerly, scenesResources.scenes.value.scenes)

    // The active scene is only reported while the metronome settings still match it.
    private val activeScene = combine(
        metronomeDataStore.rhythm,
        metronomeDataStore.mixerEffects,
        metronomeDataStore.beatsPerMinute,
        metronomeDataStore.beatDurationType,
        scenesResources.activeScene
    ) { rhythm, mixerEffects, bpm, beatDuration, activeScene ->
        if (activeScene == null)
            null
        else if (bpm != activeScene.bpm)
            null
        else if (beatDuration != activeScene.noteDuration)
            null
        else if (!compareRhythms(rhythm, activeScene.rhythm))
            null
        else if (!compareEffects(mixerEffects, activeScene.effects))
            null
        else
            activeScene
    }.stateIn(
        viewModelScope, SharingStarted.Eagerly, scenesResources.activeScene.value
    )

    override val editableList = EditableListData(
        predefinedList = predefinedScenes,
        editableList = scenesList,
        keyOfElement = { it.key },
        permanentListExpanded = predefinedListExpanded,
        exchangeableListExpanded = editableListExpanded,
        activeElement = activeScene,
        replaceAllElements = { elements -> scenesResources.setScenes(SceneList(elements)) },
        insertElements = { elements -> scenesResources.setScenes(scenesResources.scenes.value.addScenes(elements)) },
        setPermanentListExpanded = { predefinedListExpanded.value = it },
        setExchangeableListExpanded = { editableListExpanded.value = it },
    )

    /**
     * A missing scene (-1) and the first scene (0) both report no previous scene.
     */
    override val hasPrevious = combine(scenesResources.scenes, scenesResources.activeScene) { scenes, activeScene ->
        activeScene != null && scenes.indexOfKey(activeScene.key) > 0
    }
    /**
     * The -1 check is needed because -1 would otherwise pass the size - 1 bound.
     */
    override val hasNext = combine(scenesResources.scenes, scenesResources.activeScene) { scenes, activeScene ->
        activeScene != null && scenes.indexOfKey(activeScene.key).let { it != -1 && it < scenes.size - 1 }
    }
    /**
     * FollowMainTheme resolves to the main tick bar style.
     */
    override val tickBarStyle = combine(scenesResources.tickBarStyle, uiDataStore.mainTickBarStyle) { style, mainTheme ->
        if (style == TickBarStyle.FollowMainTheme) mainTheme else style
    }
    override val compactViewEnabled = scenesResources.compactViewEnabled

    /**
     * The scene is marked active and its values are pushed to the metronome, so the activeScene
     * flow reports it once all settings match.
     */
    override fun setActiveScene(scene: Scene){
        scenesResources.setActiveScene(scene)
        metronomeDataStore.setBeatsPerMinute(scene.bpm)
        metronomeDataStore.setBeatDurationType(scene.noteDuration)
        metronomeDataStore.setRhythm(scene.rhythm)
        metronomeDataStore.setMixerEffects(scene.effects)
        uiDataStore.setWidgets(scene.widgets.deepCopy())
    }

    override fun goToPreviousScene(): Scene? {
        val activeScene = scenesResources.activeScene.value ?: return null
        val scenes = scenesResources.scenes.value
        val index = scenes.indexOfKey(activeScene.key)
        val newIndex = index - 1
        // An active scene missing from the list gives index -1 and newIndex -2, so the current
        // scene is returned unchanged.
        if (newIndex < 0 || newIndex >= scenes.size) return activeScene
        val nextScene = scenes[newIndex]
        setActiveScene(nextScene)
        return nextScene
    }
    override fun goToNextScene(): Scene? {
        val activeScene = scenesResources.activeScene.value ?: return null
        val scenes = scenesResources.scenes.value
        val index = scenes.indexOfKey(activeScene.key)
        val newIndex = index + 1
        // If the active scene is not in the list, its index is -1, so newIndex is 0. The lower
        // bound of 1 keeps the current scene instead of jumping to the first one.
        if (newIndex < 1 || newIndex >= scenes.size) return activeScene
        val nextScene = scenes[newIndex]
        setActiveScene(nextScene)
        return nextScene
    }
    override fun setCompactView(isEnabled: Boolean) {
        scenesResources.setCompactView(isEnabled)
    }
    override fun saveScenes(context: Context, uri: Uri, scenes: List<Scene>) {
        // This runs on applicationScope, so the write can outlive this ViewModel.
        applicationScope.launch(Dispatchers.IO) {
            // The "wt" mode truncates an existing file, so shorter output leaves no old trailing
            // bytes. If no stream can be opened, nothing is written and no error is reported.
            context.contentResolver?.openOutputStream(uri, "wt")?.use { stream ->
                stream.write(SceneIO.serialize(scenes).toByteArray(Charsets.UTF_8))
            }
        }
    }
}
