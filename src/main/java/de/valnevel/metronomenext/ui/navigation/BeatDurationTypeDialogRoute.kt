/*
 * Serializable route carrying one NoteDuration, which therefore also needs a serializer to
 * compile.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.notes.NoteDuration
import kotlinx.serialization.Serializable

@Serializable data class BeatDurationTypeDialogRoute(val initialDuration: NoteDuration)
