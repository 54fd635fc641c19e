package de.valnevel.metronomenext.resources

import android.content.Context

import dagger.hilt.android.qualifiers.ApplicationContext

import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneList
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the active scene, scene list, tick bar style and compact view flag as preferences in
 * "scenes.dbs". There is one instance per application.
 */
@Singleton
class ScenesDataStore @Inject constructor(
    @ApplicationContext context: Context,
    val applicationScope: CoroutineScope
) : ResourcesBase(
    "scenes.dbs", context, applicationScope), ScenesData {

    private val activeScenePref = createSerializablePreference<Scene?>("active scene", null)

    override val activeScene = activeScenePref.asStateFlow()

    override fun setActiveScene(scene: Scene?) {
        activeScenePref.set(scene)
    }

    private val scenesPref = createSerializablePreference(
        "scenes list", SceneList(persistentListOf()))

    override val scenes = scenesPref.asStateFlow()

    override fun setScenes(scenes: SceneList) {
        scenesPref.set(scenes)
        // make sure that active scene has correct values (or is null if it is not in the list)
        setActiveScene(scenes.scenes.firstOrNull { it.key == activeScene.value?.key })
    }

    override fun addScene(scene: Scene, index: Int): Scene {
        val newScenes = scenes.value.addScene(scene, index)
        scenesPref.set(newScenes)
        // An out-of-range index, including the default -1, returns the last scene. For example,
        // index -1 with three scenes returns scenes[2].
        val newScene = if (index in newScenes.scenes.indices) newScenes.scenes[index] else newScenes.scenes.last()
        // make sure that active scene has correct values in case that new scene is the active scene
        if (activeScene.value?.key == newScene.key) {
            setActiveScene(newScene)
        }
        return newScene
    }

    override fun modifyScene(scene: Scene): Scene {
        val newScenes = scenes.value.modifyScene(scene)
        scenesPref.set(newScenes)
        // make sure that active scene has correct values in case we modified the active scene
        if (activeScene.value?.key == scene.key) {
            setActiveScene(scene)
        }
        // Returns the argument, not the entry that modifyScene stored in the list.
        return scene
    }

    override fun deleteScene(sceneKey: Long) {
        val newScenes = scenes.value.deleteScene(sceneKey)
        scenesPref.set(newScenes)
        // make sure that active scene is null if we deleted the active scene
        if (activeScene.value?.key == sceneKey) {
            setActiveScene(null)
        }
    }

    private val tickBarStylePref = createSerializablePreference(
        "tick bar style",
        TickBarStyle.FollowMainTheme
    )
    override val tickBarStyle = tickBarStylePref.asStateFlow()

    override fun setTickBarStyle(style: TickBarStyle) {
        tickBarStylePref.set(style)
    }

    private val compactViewEnabledPref = createPreference(key = "compact view enabled", defaultValue = false)
    override val compactViewEnabled = compactViewEnabledPref.asStateFlow()

    override fun setCompactView(isEnabled: Boolean) {
        compactViewEnabledPref.set(isEnabled)
    }
}
