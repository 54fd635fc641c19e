/*
 * Parameterless serializable route object; as a data object, equality and hashCode follow its
 * single instance.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object PreferencesGraphRoute
