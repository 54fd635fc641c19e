/*
 * Argument-free serializable route; as a data object it prints its own name from toString.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object MetronomeRoute
