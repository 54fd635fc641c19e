package de.valnevel.metronomenext.scenes

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.serialization.Serializable

/**
 * Widgets is optional when decoding; a missing field becomes WidgetList().
 */
@Serializable
private data class Scene2(
    val title: String,
    val beatDurationType: String,
    val bpm: Float,
    val rhythm: List<String>,
    val effects: MixerEffectList,
    val widgets: WidgetList = WidgetList(),
)
