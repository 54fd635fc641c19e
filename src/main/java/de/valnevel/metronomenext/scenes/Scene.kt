/*
 * Holds a scene as one serializable record of title, note duration, tempo, rhythm, effects and
 * widgets, plus a private string-based variant of it.
 */
package de.valnevel.metronomenext.scenes

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.serialization.Serializable

@Serializable
data class Scene(
    val title: String,
    val noteDuration: NoteDuration,
    val bpm: Float,
    val rhythm: MultipleNoteLists,
    val effects: MixerEffectList,
    val widgets: WidgetList,
    val key: Long = NO_KEY
) {
    companion object {
        /**
         * Default key for scenes given none, including decoded data that lacks a key field.
         */
        const val NO_KEY = Long.MAX_VALUE
    }
}

/**
 * Widgets default to an empty list, so decoded data lacking them still loads.
 */
@Serializable
private data class LegacyScene(
    val title: String,
    val beatDurationType: String,
    val bpm: Float,
    val rhythm: List<String>,
    val effects: MixerEffectList,
    val widgets: WidgetList = WidgetList(),
)
