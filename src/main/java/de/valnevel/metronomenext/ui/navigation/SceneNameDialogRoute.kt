/*
 * Carries a Scene through a serializable navigation route by storing it as a JSON string: the
 * secondary constructor encodes the scene, and initialScene decodes it back.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialogOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SceneNameDialogRoute(
    val serializedInitialScene: String,
    val sceneNameDialogOption: SceneNameDialogOption,
    val setAsActiveScene: Boolean,
) {
    constructor(initialScene: Scene, sceneNameDialogOption: SceneNameDialogOption, setAsActiveScene: Boolean) : this(
        Json.encodeToString(Scene.serializer(), initialScene),
        sceneNameDialogOption,
        setAsActiveScene
    )

    /**
     * Decodes on every access, so each read parses the string again and yields a new Scene object.
     */
    val initialScene: Scene
        get() = Json.decodeFromString<Scene>(serializedInitialScene)
}
