/*
 * Provides a ScenesData that keeps the scenes, the active scene and two display options only in
 * state flows. List edits go through SceneList's own operations. After each edit, the active scene
 * is kept in step by key: it is replaced when modified, cleared when deleted, and looked up again
 * when the whole list is set.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneList
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory ScenesData that starts with two scenes, the first of them active. Nothing is
 * persisted; the list edits behave like those of ScenesDataStore.
 */
class ScenesDataTest : ScenesData {
    /**
     * Keys 0 and 1 identify the two starting scenes for the key-based edits below.
     */
    private val _scenes = MutableStateFlow(SceneList(
        Scene("Warm-up", NoteDuration.Quarter, 80f, MultipleNoteLists(persistentListOf(Note())),
            MixerEffectList(), WidgetList(), 0L),
        Scene("Song", NoteDuration.Eighth, 140f, MultipleNoteLists(persistentListOf(Note(), Note())),
            MixerEffectList(), WidgetList(), 1L),
    ))
    override val scenes = _scenes.asStateFlow()

    /**
     * Starts as the Warm-up scene, the one with key 0.
     */
    private val _activeScene = MutableStateFlow<Scene?>(_scenes.value[0])
    override val activeScene = _activeScene.asStateFlow()

    private val _tickBarStyle = MutableStateFlow(TickBarStyle.FollowMainTheme)
    override val tickBarStyle = _tickBarStyle.asStateFlow()

    private val _compactViewEnabled = MutableStateFlow(false)
    override val compactViewEnabled = _compactViewEnabled.asStateFlow()

    override fun setActiveScene(scene: Scene?) { _activeScene.value = scene }

    override fun setScenes(scenes: SceneList) {
        _scenes.value = scenes
        // the active scene follows its entry in the new list, or is null if it is gone
        setActiveScene(scenes.scenes.firstOrNull { it.key == activeScene.value?.key })
    }

    override fun addScene(scene: Scene, index: Int): Scene {
        _scenes.value = scenes.value.addScene(scene, index)
        // An index inside the new list returns the scene there, and any other index returns the
        // last scene. Adding at index 5 to two scenes returns the third and last one.
        return if (index in scenes.value.scenes.indices) scenes.value[index] else scenes.value.scenes.last()
    }

    override fun modifyScene(scene: Scene): Scene {
        _scenes.value = scenes.value.modifyScene(scene)
        // Compared by key, not by equality, so the active scene is replaced even though its
        // contents differ from the new scene.
        if (activeScene.value?.key == scene.key)
            setActiveScene(scene)
        return scene
    }

    override fun deleteScene(sceneKey: Long) {
        _scenes.value = scenes.value.deleteScene(sceneKey)
        if (activeScene.value?.key == sceneKey)
            setActiveScene(null)
    }

    override fun setTickBarStyle(style: TickBarStyle) { _tickBarStyle.value = style }

    override fun setCompactView(isEnabled: Boolean) { _compactViewEnabled.value = isEnabled }
}
