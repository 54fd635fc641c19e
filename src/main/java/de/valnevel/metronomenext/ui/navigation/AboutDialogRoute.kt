/*
 * Argument-free serializable singleton route; its data object status gives value equality and a
 * readable name.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object AboutDialogRoute
