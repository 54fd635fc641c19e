/*
 * Navigation route that carries a RandomMuteEffect as a JSON string together with a widget key, so
 * the route itself stores only plain serializable values.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.RandomMuteEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class RandomMuteDialogRoute(val serializedRandomMuteEffect: String, val widgetKey: Long) {
    /**
     * When no key is given, widgetKey defaults to Long.MAX_VALUE.
     */
    constructor(initialRandomMute: RandomMuteEffect, widgetKey: Long = Long.MAX_VALUE) : this(
        Json.encodeToString(RandomMuteEffect.serializer(), initialRandomMute), widgetKey
    )
    val initialRandomMute: RandomMuteEffect
        get() = Json.decodeFromString(RandomMuteEffect.serializer(), serializedRandomMuteEffect)
}
