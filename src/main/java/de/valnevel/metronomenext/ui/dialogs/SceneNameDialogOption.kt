package de.valnevel.metronomenext.ui.dialogs

import kotlinx.serialization.Serializable

/** What the scene name dialog does: save a new scene, rename one, or save a copy of one. */
@Serializable
enum class SceneNameDialogOption { Save, Edit, Copy }
