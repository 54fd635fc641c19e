package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.Widget
import de.valnevel.metronomenext.ui.widgets.WidgetList
import de.valnevel.metronomenext.ui.widgets.WidgetModifyBpm
import de.valnevel.metronomenext.ui.widgets.WidgetRandomMute
import de.valnevel.metronomenext.ui.widgets.WidgetStopPlayback
import de.valnevel.metronomenext.ui.widgets.WidgetStopwatch
import de.valnevel.metronomenext.ui.widgets.WidgetTapIn
import de.valnevel.metronomenext.ui.widgets.WidgetVisualTicks
import de.valnevel.metronomenext.ui.widgets.WidgetVolume

/**
 * The when has no else branch, so every MixerEffect subtype needs a branch here. All widgets get
 * key Long.MAX_VALUE and carry the effect's key.
 */
internal fun MixerEffect.toWidget(): Widget {
    return when (this) {
        is VolumeEffect -> WidgetVolume(Long.MAX_VALUE, key)
        is ModifySpeedEffect -> WidgetModifyBpm(Long.MAX_VALUE, key)
        is RandomMuteEffect -> WidgetRandomMute(Long.MAX_VALUE, key)
        is StopPlaybackEffect -> WidgetStopPlayback(Long.MAX_VALUE, key)
        is TapInEffect -> WidgetTapIn(Long.MAX_VALUE, key)
        is StopwatchEffect -> WidgetStopwatch(Long.MAX_VALUE, key)
    }
}

/**
 * Returns null when this list already holds a T, so callers add no duplicate. Otherwise it returns
 * the first T from existing. createDefault runs only if neither list has one. T is reified for the
 * is-checks.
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
    // Only the first WidgetVisualTicks counts. A null tickBarStyleState also yields Alternate.
    return (widgets.firstOrNull { it is WidgetVisualTicks } as? WidgetVisualTicks)
        ?.tickBarStyleState?.value ?: TickBarStyle.Alternate
}
