package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.effects.ModifySpeedEffect
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The effect travels as a JSON string, so the route holds only a String and a Long.
 */
@Serializable
data class ModifySpeedEffectDialogRoute(
    val serializedModifySpeedEffect: String,
    val widgetKey: Long
)
{
    /**
     * Decoded afresh on each access; throws if the string is not valid ModifySpeedEffect JSON.
     */
    val initialModifiedSpeedEffect: ModifySpeedEffect
        get() = Json.decodeFromString(ModifySpeedEffect.serializer(), serializedModifySpeedEffect)

    /**
     * @param initialEffect The modify speed effect to show initially.
     * @param widgetKey Key of the calling widget, Long.MAX_VALUE if not given.
     */
    constructor(initialEffect: ModifySpeedEffect, widgetKey: Long = Long.MAX_VALUE) : this(
        serializedModifySpeedEffect = Json.encodeToString(
            ModifySpeedEffect.serializer(), initialEffect
        ),
        widgetKey = widgetKey
    )
}
