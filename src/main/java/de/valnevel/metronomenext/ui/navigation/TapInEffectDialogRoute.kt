/*
 * Carries a TapInEffect through navigation as a JSON string with a widget key; the secondary
 * constructor encodes the effect into that string.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.TapInEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class TapInEffectDialogRoute(val serializedTapInEffect: String, val widgetKey: Long) {
    constructor(initialEffect: TapInEffect, widgetKey: Long = Long.MAX_VALUE)
            : this(Json.encodeToString(TapInEffect.serializer(), initialEffect), widgetKey)

    /**
     * Decodes the string again on every read, so each access yields a new object.
     */
    val initialTapInEffect: TapInEffect
        get() = Json.decodeFromString(TapInEffect.serializer(), serializedTapInEffect)
}
