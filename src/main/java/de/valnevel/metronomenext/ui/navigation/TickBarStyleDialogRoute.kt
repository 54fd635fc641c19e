/*
 * Serializable navigation route carrying a widget key, an initial TickBarStyle and two boolean
 * flags.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.serialization.Serializable

@Serializable
data class TickBarStyleDialogRoute(
    val widgetKey: Long,
    val initialStyle: TickBarStyle,
    val useScenesScenesInsteadOfWidget: Boolean,
    val followMainThemeEnabled: Boolean
)
