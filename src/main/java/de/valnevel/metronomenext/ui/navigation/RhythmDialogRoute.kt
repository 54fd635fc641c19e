/*
 * Navigation route that carries a MultipleNoteLists rhythm encoded as JSON, so the route stores
 * only a string.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.notes.MultipleNoteLists
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class RhythmDialogRoute(val serializedInitialRhythm: String) {
    constructor(initialRhythm: MultipleNoteLists) : this(
        Json.encodeToString(MultipleNoteLists.serializer(), initialRhythm)
    )
    /**
     * Decodes the JSON again on every read, giving a new instance each time.
     */
    val initialRhythm: MultipleNoteLists
        get() = Json.decodeFromString(MultipleNoteLists.serializer(), serializedInitialRhythm)
}
