/*
 * Describes the store of the main screen's widget list and tick bar style, with calls that change
 * one widget's setting by its key, reorder widgets, reset, and match the effect widgets to the
 * mixer effects.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.coroutines.flow.StateFlow

/** The widgets of the main screen and their settings. */
interface UIData {
    val widgets: StateFlow<WidgetList>
    val mainTickBarStyle: StateFlow<TickBarStyle>

    fun setTickBarVisualizationStyle(widgetKey: Long, style: TickBarStyle)
    fun setSpeedWheelSensitivity(widgetKey: Long, stepsPerCm: Int)
    fun moveWidget(key: Long, numPositions: Int)
    fun reset()
    /** Adds a widget for every effect without one, and removes effect widgets without effect. */
    fun setMixerEffects(effects: MixerEffectList)
}
