package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.StopPlaybackEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class StopPlaybackEffectDialogRoute(
    val serializedStopPlaybackEffect: String,
    val widgetKey: Long
) {
    /**
     * Encodes with the default Json; initialPlaybackEffect must decode with the same
     * configuration.
     */
    constructor(
        initialEffect: StopPlaybackEffect,
        widgetKey: Long = Long.MAX_VALUE
    ) : this(
        Json.encodeToString(
            serializer = StopPlaybackEffect.serializer(),
            value = initialEffect
        ),
        widgetKey
    )

    /**
     * Decodes anew on each read; throws on malformed input.
     */
    val initialPlaybackEffect: StopPlaybackEffect get() = Json.decodeFromString(
        deserializer = StopPlaybackEffect.serializer(),
        string = serializedStopPlaybackEffect
    )
}
