package de.valnevel.metronomenext.ui.viewmodels

import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.notes.MultipleNoteLists

/**
 * Two null lists count as equal, but a null list never matches a non-null one. Effects are
 * compared pairwise in order, and a pair matches only if both are the same effect type and equal
 * by ==.
 */
private fun compareEffects(e1: MixerEffectList?, e2: MixerEffectList?): Boolean {
    return if (e1 == null && e2 == null) {
        true
    } else if (e1 == null || e2 == null) {
        false
    } else {
        // zip stops at the shorter sequence, so without this size check a list would match any
        // longer list that starts with the same effects.
        if (e1.size != e2.size)
            return false
        if (e1.effects.isEmpty())
            return true
        e1.effects.asSequence().zip(e2.effects.asSequence()) { ee1, ee2 ->
            when (ee1) {
                is RandomMuteEffect -> {
                    if (ee2 !is RandomMuteEffect)
                        return@zip false
                    ee1 == ee2
                }
                is ModifySpeedEffect -> {
                    if (ee2 !is ModifySpeedEffect)
                        return@zip false
                    ee1 == ee2
                }
                is StopPlaybackEffect -> {
                    if (ee2 !is StopPlaybackEffect)
                        return@zip false
                    ee1 == ee2
                }
                is VolumeEffect -> {
                    if (ee2 !is VolumeEffect)
                        return@zip false
                    ee1 == ee2
                }
                is TapInEffect -> {
                    if (ee2 !is TapInEffect)
                        return@zip false
                    ee1 == ee2
                }
                is StopwatchEffect -> {
                    if (ee2 !is StopwatchEffect)
                        return@zip false
                    ee1 == ee2
                }
            }
        }.all{ it }
    }
}

private fun compareRhythms(r1: MultipleNoteLists?, r2: MultipleNoteLists?): Boolean {
    return if (r1 == null && r2 == null) {
        true
    } else if (r1 == null || r2 == null) {
        false
    } else {
        if (r1.noteLists.size != r2.noteLists.size)
            return false
        if (r1.noteLists.isEmpty())
            return true
        r1.noteLists.asSequence().zip(r2.noteLists.asSequence()) { nL1, nL2 ->
            if (nL1.size != nL2.size)
                return@zip false
            nL1.asSequence().zip(nL2.asSequence()) { n1, n2 -> n1 == n2}.all { it }
        }.all{ it }
    }
}
