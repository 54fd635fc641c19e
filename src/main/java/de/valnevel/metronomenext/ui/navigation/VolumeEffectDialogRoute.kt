/*
 * Navigation route for the volume effect dialog, marked for kotlinx.serialization so that the
 * route object itself can be serialized. widgetKey falls back to Long.MAX_VALUE when the secondary
 * constructor is given none.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.VolumeEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class VolumeEffectDialogRoute(val serializedVolumeEffect: String, val widgetKey: Long) {
    /**
     * Stores the effect as JSON text, so the route carries only a String and a Long.
     */
    constructor(initialEffect: VolumeEffect, widgetKey: Long = Long.MAX_VALUE)
            : this(Json.encodeToString(VolumeEffect.serializer(), initialEffect), widgetKey)

    /**
     * Decoded anew on every read.
     */
    val initialVolumeEffect: VolumeEffect
        get() = Json.decodeFromString(VolumeEffect.serializer(), serializedVolumeEffect)
}
