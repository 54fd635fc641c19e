/*
 * Keeps the main screen's widget list in a serializable preference, which ResourcesBase stores
 * under "metronome-ui-data.dbs", and derives the main tick bar style from it. Each write builds a
 * new WidgetList, stores it with widgetsPref.set and then calls listenTo on the current list, so
 * the new instance gets the change listener and the style is read again. setMixerEffects keeps
 * effect widgets in step with the mixer's effects. setWidgets rebuilds a proposed list so that the
 * scene, visual ticks, speed, rhythm and add-effect widgets stay present. Changes inside a widget
 * reach the store only through that listener, which updates the style and calls invalidate().
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.Widget
import de.valnevel.metronomenext.ui.widgets.WidgetAddEffect
import de.valnevel.metronomenext.ui.widgets.WidgetList
import de.valnevel.metronomenext.ui.widgets.WidgetModifyBpm
import de.valnevel.metronomenext.ui.widgets.WidgetRandomMute
import de.valnevel.metronomenext.ui.widgets.WidgetRhythm
import de.valnevel.metronomenext.ui.widgets.WidgetScene
import de.valnevel.metronomenext.ui.widgets.WidgetSpeed
import de.valnevel.metronomenext.ui.widgets.WidgetStopPlayback
import de.valnevel.metronomenext.ui.widgets.WidgetStopwatch
import de.valnevel.metronomenext.ui.widgets.WidgetTapIn
import de.valnevel.metronomenext.ui.widgets.WidgetVisualTicks
import de.valnevel.metronomenext.ui.widgets.WidgetVolume
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class UIDataStore @Inject constructor(
    @ApplicationContext context: Context,
    val applicationScope: CoroutineScope,
) : ResourcesBase("metronome-ui-data.dbs", context, applicationScope), UIData {

    /**
     * Holds Alternate only until init runs listenTo, which replaces it with the style of the
     * stored list.
     */
    private val _mainTickBarStyle = MutableStateFlow(TickBarStyle.Alternate)
    override val mainTickBarStyle: StateFlow<TickBarStyle>
        get() = _mainTickBarStyle.asStateFlow()

    /**
     * This is the default list passed to the preference, and its keys 0 to 4 are the same keys
     * setWidgets uses when it recreates one of these widgets.
     */
    private val widgetsPref = createSerializablePreference(
        "widgets",
        WidgetList(
            WidgetScene(0L),
            WidgetVisualTicks(1L),
            WidgetSpeed(2L),
            WidgetRhythm(3L),
            WidgetAddEffect(4L)
        )
    )
    override val widgets: StateFlow<WidgetList> = widgetsPref.asStateFlow()

    init {
        listenTo(widgets.value)
    }

    /**
     * Every list the store holds gets this listener, on the list and its widgets. On a reported
     * change it re-derives the main style from the current list and calls invalidate().
     */
    private fun listenTo(widgetList: WidgetList) {
        widgetList.setOnPropertyChangedListener {
            // This reads widgets.value rather than the captured list, so an older list that still
            // holds this listener reports the style of the list stored now.
            _mainTickBarStyle.value = widgets.value.getMainTickBarStyle()
            invalidate()
        }
        // The listener only reacts to later changes, so the style of this list is set here.
        _mainTickBarStyle.value = widgetList.getMainTickBarStyle()
    }

    /**
     * Only widgets whose isEffect() is true can be removed, and removal runs before addition on a
     * local copy, so only the final list is stored. Example: the default five widgets plus one new
     * effect gives acc.size - 1 = 4, so the new widget goes in ahead of the entry that was last,
     * here the add-effect widget.
     */
    override fun setMixerEffects(effects: MixerEffectList) {
        var widgetList = widgets.value
        // remove widgets without corresponding effects
        widgetList.widgets
            .filter { widget -> widget.isEffect() && effects.effects.none { effect -> widget.matchEffect(effect) } }
            .forEach { widget -> widgetList = widgetList.remove(widget.key) }
        // add effects which have no corresponding widgets to widget list
        widgetList = effects.effects
            .filter { effect -> widgetList.widgets.none { widget -> widget.matchEffect(effect)} }
            .fold(widgetList) { acc, effect -> acc.add(effect.toWidget(), acc.size - 1) }
        widgetsPref.set(widgetList)
        listenTo(widgets.value)
    }

    /**
     * Example with the default list stored: proposing [Speed, Volume] gives Scene, VisualTicks and
     * Rhythm taken from the stored list, then Speed and Volume in their proposed order, then
     * AddEffect from the stored list. The Speed widget is not recreated because the caller already
     * supplied one.
     */
    fun setWidgets(widgetList: WidgetList) {
        var validatedWidgets = WidgetList()
        val scene = widgetList.resolveWidget(
            existing = widgets.value,
            createDefault = { WidgetScene(0L) }
        )
        if (scene != null) {
            validatedWidgets = validatedWidgets.add(scene, index = validatedWidgets.size)
        }
        val visualTicks = widgetList.resolveWidget(
            existing = widgets.value,
            createDefault = { WidgetVisualTicks(1L) }
        )
        if (visualTicks != null) {
            validatedWidgets = validatedWidgets.add(visualTicks, index = validatedWidgets.size)
        }
        val speed = widgetList.resolveWidget(
            existing = widgets.value,
            createDefault = { WidgetSpeed(2L) }
        )
        if (speed != null) {
            validatedWidgets = validatedWidgets.add(speed, index = validatedWidgets.size)
        }
        val rhythm = widgetList.resolveWidget(
            existing = widgets.value,
            createDefault = { WidgetRhythm(3L) }
        )
        if (rhythm != null) {
            validatedWidgets = validatedWidgets.add(rhythm, index = validatedWidgets.size)
        }

        // Each proposed widget is appended in the caller's order after the recreated ones, so a
        // required widget the caller included keeps its position relative to the caller's other
        // widgets.
        widgetList.widgets.forEach {
            validatedWidgets = validatedWidgets.add(it, index = validatedWidgets.size)
        }
        val addEffect = widgetList.resolveWidget(
            existing = widgets.value,
            createDefault = { WidgetAddEffect(4L) }
        )
        if (addEffect != null) {
            validatedWidgets = validatedWidgets.add(addEffect, index = validatedWidgets.size)
        }

        // This stores the result of adopt on the current list, not validatedWidgets directly.
        widgetsPref.set(this.widgets.value.adopt(validatedWidgets))

        listenTo(widgets.value)
    }

    override fun moveWidget(key: Long, numPositions: Int) {
        // The last index of the current list is passed as the third argument.
        widgetsPref.set(widgets.value.moveWidget(key, numPositions, widgets.value.size - 1))
        listenTo(widgets.value)
    }

    override fun reset() {
        resetAllPreferences()
        // resetAllPreferences installs the default list, which gets the listener and its style here.
        listenTo(widgets.value)
    }

    /**
     * Does nothing when no widget has this key or the widget is not a WidgetVisualTicks, and the
     * store writes no preference here itself.
     */
    override fun setTickBarVisualizationStyle(widgetKey: Long, style: TickBarStyle) {
        val tickBar = widgets.value.widgets.firstOrNull { it.key == widgetKey }
        if (tickBar is WidgetVisualTicks)
            tickBar.setTickBarStyle(style)
    }

    override fun setSpeedWheelSensitivity(widgetKey: Long, stepsPerCm: Int) {
        // Uses the same lookup as above, and a key that belongs to a widget of another type is
        // ignored.
        val widget = widgets.value.widgets.firstOrNull { it.key == widgetKey }
        if (widget is WidgetSpeed)
            widget.setSensitivity(stepsPerCm)
    }
}

/**
 * The when is used as an expression with no else branch, so it compiles only while these branches
 * cover every MixerEffect subtype, and a new effect type needs a branch here. Each widget gets
 * Widget.NO_KEY and carries the effect's key.
 */
internal fun MixerEffect.toWidget(): Widget {
    return when (this) {
        is VolumeEffect -> WidgetVolume(Widget.NO_KEY, key)
        is ModifySpeedEffect -> WidgetModifyBpm(Widget.NO_KEY, key)
        is RandomMuteEffect -> WidgetRandomMute(Widget.NO_KEY, key)
        is StopPlaybackEffect -> WidgetStopPlayback(Widget.NO_KEY, key)
        is TapInEffect -> WidgetTapIn(Widget.NO_KEY, key)
        is StopwatchEffect -> WidgetStopwatch(Widget.NO_KEY, key)
    }
}

/**
 * The receiver is the proposed list, and reified lets `is T` check the type at run time. It
 * returns null when the proposal already holds a T, so nothing is added twice. Otherwise it
 * returns the first T from existing, or createDefault() when existing has none.
 */
internal inline fun <reified T : Widget> WidgetList.resolveWidget(
    existing: WidgetList,
    createDefault: () -> T
): T? {
    // If proposed already contains T, no need to use existing or default
    if (widgets.any { it is T }) return null

    // Prefer existing, otherwise default
    return existing.widgets.firstOrNull { it is T } as? T
        ?: createDefault()
}

/** Returns the tick bar style of [WidgetVisualTicks] if present, and [TickBarStyle.Alternate] otherwise. */
internal fun WidgetList.getMainTickBarStyle(): TickBarStyle {
    return (widgets.firstOrNull { it is WidgetVisualTicks } as? WidgetVisualTicks)
        ?.tickBarStyleState?.value ?: TickBarStyle.Alternate
}
