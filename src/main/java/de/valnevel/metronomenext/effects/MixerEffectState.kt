/*
 * Snapshot of one effect's runtime status, with timings counted in cycles.
 */
package de.valnevel.metronomenext.effects

data class MixerEffectState(
    val key: Long,
    val isAtLimit: Boolean,
    val isInInvalidState: Boolean,
    val nextUpdateInCycles: Long,

    val startInCycles: Long,

    val stopInCycles: Long
)
