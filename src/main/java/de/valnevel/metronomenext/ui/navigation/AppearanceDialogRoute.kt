/*
 * Parameterless serializable route object; being a data object, it compares equal by type alone.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data object AppearanceDialogRoute
