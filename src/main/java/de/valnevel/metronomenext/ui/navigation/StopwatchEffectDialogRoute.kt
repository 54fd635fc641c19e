/*
 * Wraps a StopwatchEffect in a navigation route by holding it as a JSON string beside a Long
 * widgetKey. The secondary constructor encodes the effect with the default Json, and
 * initialStopwatchEffect decodes it back.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.StopwatchEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StopwatchEffectDialogRoute(
    val serializedStopwatchEffect: String,
    val widgetKey: Long
) {
    /**
     * Default Json encoding; initialStopwatchEffect must decode with the same configuration.
     */
    constructor(
        initialEffect: StopwatchEffect, widgetKey: Long = Long.MAX_VALUE
    ) : this(
        Json.encodeToString(
            serializer = StopwatchEffect.serializer(),
            value = initialEffect
        ),
        widgetKey
    )

    /**
     * Decodes again on every read, so each access builds a fresh instance. Malformed JSON in
     * serializedStopwatchEffect makes this getter throw.
     */
    val initialStopwatchEffect: StopwatchEffect get() = Json.decodeFromString(
        deserializer = StopwatchEffect.serializer(),
        string = serializedStopwatchEffect
    )
}
