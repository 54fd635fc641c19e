package de.valnevel.metronomenext.scenes

import de.valnevel.metronomenext.serializers.PersistentListSerializer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable
import kotlin.random.Random

/** Class managing a list of scenes. */
@Serializable
data class SceneList(
    @Serializable(PersistentListSerializer::class)
    val scenes: PersistentList<Scene>,
) {
    /**
     * Keeps the given order; duplicate keys are kept as they are, because only addScene and
     * addScenes replace keys.
     */
    constructor(vararg scenes: Scene) : this(scenes.asList().toPersistentList())

    /** Number of scenes. */
    val size: Int
        get() = scenes.size

    /** Get a scene.
     * @param index Index of the scene.
     * @return Scene at given index.
     */
    operator fun get(index: Int) = scenes[index]

    /** Get the index of a scene given its key.
     * @param key An identifier of a scene, which is unique among all scenes.
     * @return Index of the scene or -1, if a scene with the given key is not found.
     */
    fun indexOfKey(key: Long) = scenes.indexOfFirst { it.key == key }

    /** Get a particular scene given it's key.
     * @param key An identifier of a scene, which is unique among all scenes.
     * @return Scene with the given key, or null if a scene with the given key was not found.
     */
    fun getByKey(key: Long) = scenes.find { it.key == key }

    /** Add a scene.
     * @param scene Scene which should be added.
     * @param index Index where to add the scene. If -1, the scene will be appended at the end.
     * @return New scene list.
     */
    fun addScene(scene: Scene, index: Int = -1): SceneList {
        // A key equal to Long.MAX_VALUE, or one already in the list, is replaced by a fresh random
        // key so keys stay unique.
        val key = if (scene.key == Scene.NO_KEY || scenes.any { it.key == scene.key })
            createNewKey()
        else
            scene.key
        val clonedScene = scene.copy(
            widgets = scene.widgets.deepCopy(),
            key = key
        )
        // Any out-of-range index appends, not only -1: with 3 scenes, index 7 or -5 both give 3.
        val i = if (index < 0 || index > scenes.size) scenes.size else index
        return SceneList(scenes.addingAt(i, clonedScene))
    }

    /** Add multiple scenes.
     * @param scenes Scenes to be added at the end.
     * @return New scene list.
     */
    fun addScenes(scenes: List<Scene>): SceneList {
        val newKeys = mutableListOf<Long>()
        val scenesToAdd = mutableListOf<Scene>()
        for (scene in scenes) {
            // Every added scene gets a new key, even if its own key is unused. newKeys stops two
            // scenes in this batch from drawing the same key, because they are not yet in the
            // list.
            val key = createNewKey(newKeys)
            newKeys.add(key)
            scenesToAdd.add(scene.copy(widgets = scene.widgets.deepCopy(), key = key))
        }
        return SceneList(this.scenes.addingAll(scenesToAdd))
    }

    /** Modify a scene.
     * @param scene The scene which should be modified.
     */
    fun modifyScene(scene: Scene): SceneList {
        val i = indexOfKey(scene.key)
        // An unknown key returns this same list with nothing inserted.
        return if (i >= 0) {
            val modifiedScenes = scenes.builder()
            // Replaced in place, so the scene keeps its position and key.
            modifiedScenes[i] = scene.copy(widgets = scene.widgets.deepCopy())
            SceneList(modifiedScenes.build())
        } else {
            this
        }
    }

    /** Delete a scene.
     * @param key An identifier of a scene, which is unique among all scenes.
     * @return New scene list.
     */
    fun deleteScene(key: Long): SceneList {
        // Removes every entry with this key; an unknown key gives a list with the same contents.
        return SceneList(scenes.removingAll { it.key == key })
    }

    /** Create a new unique key to identify a scene.
     * @param additionalForbiddenKeys Additional keys which also should not be used for the new key.
     * @return New key.
     */
    private fun createNewKey(additionalForbiddenKeys: List<Long>? = null): Long {
        // Draws until a value matches no key in the list or in the extra keys. Each draw scans the
        // whole list.
        while (true) {
            val key = Random.nextLong()
            if (scenes.none { it.key == key } && (additionalForbiddenKeys == null || key !in additionalForbiddenKeys))
                return key
        }
    }
}
