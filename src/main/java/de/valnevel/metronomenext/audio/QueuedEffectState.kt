/*
 * Wraps a mixer effect state with a start frame as a queued event.
 */
package de.valnevel.metronomenext.audio

import de.valnevel.metronomenext.effects.MixerEffectState

data class QueuedEffectState(
    val effectState: MixerEffectState,
    override val startFrame: Long
) : QueuedEvent
