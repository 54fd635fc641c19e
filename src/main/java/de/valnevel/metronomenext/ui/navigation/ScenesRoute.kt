/*
 * Serializable navigation route to the scenes screen, which can carry scenes packed into one
 * string.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class ScenesRoute(
    val newScenesSerialized: String = ""
)
