/*
 * Serializable data object route with no fields, so nothing beyond its type is encoded.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PreferencesRoute
