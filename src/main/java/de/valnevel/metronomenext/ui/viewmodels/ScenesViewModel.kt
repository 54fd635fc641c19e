/*
 * Connects the scenes screen to the scenes, metronome and UI data stores: it exposes the stored
 * scene list, the active scene, navigation flags and the tick bar style as flows. Applying a scene
 * copies its tempo, note duration, rhythm, mixer effects and widgets into the other stores. The
 * active scene flow checks those metronome values against the stored active scene using the
 * file-level compareRhythms and compareEffects helpers. Previous and next navigation read the
 * stores' current values synchronously and then apply the chosen scene, while export writes
 * serialized scenes on the IO dispatcher inside the injected application scope rather than
 * viewModelScope.
 */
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
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.notes.MultipleNoteLists

@HiltViewModel
class ScenesViewModel @Inject constructor(
    val scenesResources: ScenesDataStore,
    val metronomeDataStore: MetronomeDataStore,
    val uiDataStore: UIDataStore,
    val applicationScope: CoroutineScope
) : ViewModel(), ScenesScreenData {

    /**
     * Stays empty, so the predefined section of the editable list has no entries.
     */
    private val predefinedScenes = persistentListOf<Scene>()
    private val predefinedListExpanded = MutableStateFlow<Boolean>(true)
    private val editableListExpanded = MutableStateFlow<Boolean>(true)
    /**
     * The initial value is read directly from the store's current value, and drop(1) skips the
     * store's first emission so that value is not delivered a second time.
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

    /**
     * setEditableList replaces the whole stored list with the given elements, while insertItems
     * adds elements to the store's current list through addScenes.
     */
    override val editableList = EditableListData(
        predefinedList = predefinedScenes,
        editableList = scenesList,
        getKey = { it.key },
        predefinedListExpanded = predefinedListExpanded,
        editableListExpanded = editableListExpanded,
        activeItem = activeScene,
        setEditableList = { elements -> scenesResources.setScenes(SceneList(elements)) },
        insertItems = { elements -> scenesResources.setScenes(scenesResources.scenes.value.addScenes(elements)) },
        setPredefinedListExpanded = { predefinedListExpanded.value = it },
        setEditableListExpanded = { editableListExpanded.value = it },
    )

    /**
     * The `> 0` test also covers a key that is missing from the list: indexOfKey then gives -1, so
     * there is no previous scene.
     */
    override val hasPrevious = combine(scenesResources.scenes, scenesResources.activeScene) { scenes, activeScene ->
        activeScene != null && scenes.indexOfKey(activeScene.key) > 0
    }
    /**
     * The explicit -1 check is needed because -1 is always below size - 1. With three scenes, only
     * indices 0 and 1 report a next scene.
     */
    override val hasNext = combine(scenesResources.scenes, scenesResources.activeScene) { scenes, activeScene ->
        activeScene != null && scenes.indexOfKey(activeScene.key).let { it != -1 && it < scenes.size - 1 }
    }
    /**
     * FollowMainTheme resolves to the UI store's main tick bar style, and any other style is used
     * as is.
     */
    override val tickBarStyle = combine(scenesResources.tickBarStyle, uiDataStore.mainTickBarStyle) { style, mainTheme ->
        if (style == TickBarStyle.FollowMainTheme) mainTheme else style
    }
    override val compactViewEnabled = scenesResources.compactViewEnabled

    /**
     * Stores the scene as active first and then pushes its values to the metronome, which makes
     * activeScene match again. The widgets are passed as a deepCopy rather than as the scene's own
     * instance.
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
        // A missing key gives index -1 and newIndex -2, and index 0 gives -1. In both cases the
        // active scene is returned unchanged.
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
        // Requiring newIndex >= 1 stops a missing key (index -1, newIndex 0) from jumping to the
        // first scene. With three scenes, index 2 gives 3, which is at least size, so nothing
        // changes.
        if (newIndex < 1 || newIndex >= scenes.size) return activeScene
        val nextScene = scenes[newIndex]
        setActiveScene(nextScene)
        return nextScene
    }
    override fun setCompactView(isEnabled: Boolean) {
        scenesResources.setCompactView(isEnabled)
    }
    override fun saveScenes(context: Context, uri: Uri, scenes: List<Scene>) {
        // Mode "wt" opens the target for writing and truncates it, so an existing file is
        // overwritten with the UTF-8 JSON-free text produced by SceneIO.serialize.
        applicationScope.launch(Dispatchers.IO) {
            context.contentResolver?.openOutputStream(uri, "wt")?.use { stream ->
                stream.write(SceneIO.serialize(scenes).toByteArray(Charsets.UTF_8))
            }
        }
    }
}

/**
 * Two null lists count as equal and a single null does not. Otherwise the effects are compared
 * position by position, and an effect of a different type at the same position fails the
 * comparison.
 */
private fun compareEffects(e1: MixerEffectList?, e2: MixerEffectList?): Boolean {
    return if (e1 == null && e2 == null) {
        true
    } else if (e1 == null || e2 == null) {
        false
    } else {
        // zip stops at the shorter sequence, so without this size check a list would match any
        // longer list that begins with the same effects.
        if (e1.size != e2.size)
            return false
        // With equal sizes and no effects, there is nothing to pair, so the lists match.
        if (e1.effects.isEmpty())
            return true
        e1.effects.asSequence().zip(e2.effects.asSequence()) { ee1, ee2 ->
            when (ee1) {
                is RandomMuteEffect -> {
                    if (ee2 !is RandomMuteEffect)
                        return@zip false
                    ee1 == ee2
                }
                is ModifySpeedEffect -> {
                    if (ee2 !is ModifySpeedEffect)
                        return@zip false
                    ee1 == ee2
                }
                is StopPlaybackEffect -> {
                    if (ee2 !is StopPlaybackEffect)
                        return@zip false
                    ee1 == ee2
                }
                is VolumeEffect -> {
                    if (ee2 !is VolumeEffect)
                        return@zip false
                    ee1 == ee2
                }
                is TapInEffect -> {
                    if (ee2 !is TapInEffect)
                        return@zip false
                    ee1 == ee2
                }
                is StopwatchEffect -> {
                    if (ee2 !is StopwatchEffect)
                        return@zip false
                    ee1 == ee2
                }
            }
        }.all{ it }
    }
}

/**
 * Uses the same null rules as compareEffects, then compares the rhythms note list by note list
 * and, within each pair, note by note using ==.
 */
private fun compareRhythms(r1: MultipleNoteLists?, r2: MultipleNoteLists?): Boolean {
    return if (r1 == null && r2 == null) {
        true
    } else if (r1 == null || r2 == null) {
        false
    } else {
        if (r1.noteLists.size != r2.noteLists.size)
            return false
        if (r1.noteLists.isEmpty())
            return true
        r1.noteLists.asSequence().zip(r2.noteLists.asSequence()) { nL1, nL2 ->
            if (nL1.size != nL2.size)
                return@zip false
            nL1.asSequence().zip(nL2.asSequence()) { n1, n2 -> n1 == n2}.all { it }
        }.all{ it }
    }
}
