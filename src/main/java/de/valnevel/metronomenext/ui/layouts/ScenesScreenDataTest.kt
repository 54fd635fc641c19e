/*
 * Implements ScenesScreenData on top of a ScenesDataTest holder. The holder's scenes flow becomes
 * a StateFlow of scene lists that feeds the editable list, and it is combined with the active
 * scene to derive hasPrevious and hasNext. Navigation reads the current values of both flows,
 * finds the active scene's position by key and moves to a neighbour through setActiveScene. That
 * call writes back to the holder, so the derived flows follow. Expanded flags, tick bar style and
 * compact view live in local MutableStateFlows, while inserting items and saving do nothing.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Context
import android.net.Uri
import de.valnevel.metronomenext.resources.ScenesDataTest
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneList
import de.valnevel.metronomenext.ui.utils.EditableListData
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

internal class ScenesScreenDataTest(
    scope: CoroutineScope,
): ScenesScreenData {

    val scenesDataTest = ScenesDataTest()

    /**
     * Mirrors the holder's scene list as a StateFlow started eagerly in the given scope, so
     * editableList has a value at once, taken directly from the holder's current state.
     */
    private val scenesList = scenesDataTest.scenes
        .drop(1) // the current value is already used as initial value
        .map {
            it.scenes
        }.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = scenesDataTest.scenes.value.scenes
    )

    val predefinedListExpanded = MutableStateFlow(true)
    val editableListExpanded = MutableStateFlow(true)
    /**
     * Edits write the whole list back through setScenes wrapped in a SceneList; the predefined
     * list is always empty and insertItems is a no-op.
     */
    override val editableList = EditableListData(
        predefinedList = persistentListOf(),
        editableList = scenesList,
        getKey = { it.key },
        predefinedListExpanded = predefinedListExpanded,
        editableListExpanded = editableListExpanded,
        activeItem = scenesDataTest.activeScene,
        setEditableList = { scenesDataTest.setScenes(SceneList(it)) },
        insertItems = { },
        setPredefinedListExpanded = { predefinedListExpanded.value = it },
        setEditableListExpanded = { editableListExpanded.value = it }
    )

    /**
     * True only when a scene is active and its key sits after index 0, so a scene at the head of
     * the list yields false.
     */
    override val hasPrevious = combine(
        scenesDataTest.scenes, scenesDataTest.activeScene
    ) { scenes, scene ->
        scene != null && scenes.indexOfKey(scene.key) > 0
    }

    override val hasNext = combine(
        scenesDataTest.scenes, scenesDataTest.activeScene
    ) { scenes, scene ->
        if (scene != null) {
            val index = scenes.indexOfKey(scene.key)
            // With three scenes, index 1 gives true and index 2 gives false because 2 is not below
            // 2; an index of -1 also gives false.
            index != -1 && index < scenes.size - 1
        } else {
            false
        }
    }

    override val tickBarStyle = MutableStateFlow(TickBarStyle.Alternate)

    override val compactViewEnabled: MutableStateFlow<Boolean> = MutableStateFlow(false)

    override fun setActiveScene(scene: Scene) {
        scenesDataTest.setActiveScene(scene)
    }

    override fun goToPreviousScene(): Scene? {
        val currentScene = scenesDataTest.activeScene.value ?: return null
        val scenes = scenesDataTest.scenes.value
        // If the active scene is first, previousIndex is -1 and the current scene is returned
        // without touching the holder; null comes back only when no scene is active.
        val previousIndex = scenes.indexOfKey(currentScene.key) - 1
        if (previousIndex < 0 || previousIndex >= scenes.size)
            return currentScene
        val previousScene = scenes[previousIndex]
        setActiveScene(previousScene)
        return previousScene
    }

    override fun goToNextScene(): Scene? {
        val currentScene = scenesDataTest.activeScene.value ?: return null
        val scenes = scenesDataTest.scenes.value
        val nextIndex = scenes.indexOfKey(currentScene.key) + 1
        // A nextIndex below 1 means the lookup returned a negative index; with three scenes and
        // the active one at index 2, nextIndex is 3 and the current scene is returned unchanged.
        if (nextIndex < 1 || nextIndex >= scenes.size)
            return currentScene
        val nextScene = scenes[nextIndex]
        setActiveScene(nextScene)
        return nextScene
    }

    override fun setCompactView(isEnabled: Boolean) {
        compactViewEnabled.value = isEnabled
    }

    override fun saveScenes(context: Context, uri: Uri, scenes: List<Scene>) {
        // do nothing
    }
}
