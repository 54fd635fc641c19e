/*
 * Serializable singleton route with no arguments, identified by its type alone.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object RangeDialogRoute
