/*
 * Provides a UIData that keeps four widgets in memory, with no add-effect widget, no persistence
 * and no change listener. The key-based setters look a widget up the same way UIDataStore does.
 * moveWidget replaces the flow's value, and mainTickBarStyle is not derived from the widgets.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.WidgetList
import de.valnevel.metronomenext.ui.widgets.WidgetRhythm
import de.valnevel.metronomenext.ui.widgets.WidgetScene
import de.valnevel.metronomenext.ui.widgets.WidgetSpeed
import de.valnevel.metronomenext.ui.widgets.WidgetVisualTicks
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class UIDataTest : UIData {

    private val _widgets = MutableStateFlow(
        WidgetList(
            persistentListOf(
                WidgetScene(0L),
                WidgetVisualTicks(1L),
                WidgetSpeed(2L),
                WidgetRhythm(3L)
            )
        )
    )
    override val widgets: StateFlow<WidgetList> = _widgets.asStateFlow()
    /**
     * Exposed as a MutableStateFlow so a caller can set the style directly, because nothing in
     * this class changes it.
     */
    override val mainTickBarStyle: MutableStateFlow<TickBarStyle>
        = MutableStateFlow(TickBarStyle.Alternate)

    /**
     * Acts only on a WidgetVisualTicks with this key and leaves mainTickBarStyle as it is.
     */
    override fun setTickBarVisualizationStyle(widgetKey: Long, style: TickBarStyle) {
        val widget = _widgets.value.widgets.firstOrNull { it.key == widgetKey }
        if (widget is WidgetVisualTicks)
            widget.setTickBarStyle(style)
    }

    override fun setSpeedWheelSensitivity(widgetKey: Long, stepsPerCm: Int) {
        val widget = _widgets.value.widgets.firstOrNull { it.key == widgetKey }
        if (widget is WidgetSpeed)
            widget.setSensitivity(stepsPerCm)
    }

    override fun moveWidget(key: Long, numPositions: Int) {
        // Passes the last index as the third argument, as UIDataStore does, and replaces the
        // flow's value with the moved list.
        _widgets.value = _widgets.value.moveWidget(key, numPositions, _widgets.value.size - 1)
    }

    override fun reset() {
    }

    override fun setMixerEffects(effects: MixerEffectList) {
    }
}
