/*
 * Parameterless serializable destination; being a data object, its toString prints just its name.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SoundBankRoute
