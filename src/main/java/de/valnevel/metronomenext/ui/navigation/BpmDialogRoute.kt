/*
 * Serializable route carrying the starting BPM as text rather than a number.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable data class BpmDialogRoute(val initialBpm: String)
