/*
 * Serializable singleton route with no arguments; its type alone marks the destination.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object ResetDialogRoute
