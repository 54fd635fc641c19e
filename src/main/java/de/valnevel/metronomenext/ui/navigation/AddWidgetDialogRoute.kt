/*
 * Serializable singleton route with no arguments, so every instance is the same object.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object AddWidgetDialogRoute
