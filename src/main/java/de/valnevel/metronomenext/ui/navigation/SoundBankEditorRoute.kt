/*
 * Argument-free serializable route; as a data object, every reference to it compares equal.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data object SoundBankEditorRoute
