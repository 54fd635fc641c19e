/*
 * Declares scene storage as StateFlows for the active scene, the scene list, the tick bar style
 * and compact view, each with a matching setter.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneList
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

import kotlinx.coroutines.flow.StateFlow

interface ScenesData {
    val activeScene: StateFlow<Scene?>
    val scenes: StateFlow<SceneList>
    val tickBarStyle: StateFlow<TickBarStyle>
    val compactViewEnabled: StateFlow<Boolean>

    fun setActiveScene(scene: Scene?)
    fun setScenes(scenes: SceneList)
    /**
     * The default index of -1 leaves placement to the implementation, and the scene as stored is
     * returned.
     */
    fun addScene(scene: Scene, index: Int = -1): Scene
    fun modifyScene(scene: Scene): Scene
    fun deleteScene(sceneKey: Long)

    fun setTickBarStyle(style: TickBarStyle)

    fun setCompactView(isEnabled: Boolean)
}
