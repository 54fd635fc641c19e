/*
 * Holds metronome settings in memory as MutableStateFlows, each exposed read-only through
 * asStateFlow and replaced as a whole by its setter, so collectors receive every new value. The
 * starting rhythm is two lists of two quarter notes each, at 140 bpm with an eighth-note beat
 * duration. Mixer effect edits are delegated to MixerEffectList, and the result is then read back
 * from the updated flow.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType

import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MetronomeDataTest : MetronomeData {
    private val _rhythm = MutableStateFlow(
        MultipleNoteLists(persistentListOf(
            persistentListOf(
                Note(NoteType.EPrime, 1f, NoteDuration.Quarter),
                Note(NoteType.EPrime, 1f, NoteDuration.Quarter),
            ),
            persistentListOf(
                Note(NoteType.EPrime, 1f, NoteDuration.Quarter),
                Note(NoteType.EPrime, 1f, NoteDuration.Quarter),
            ),
        )))

    override val rhythm = _rhythm.asStateFlow()

    override fun setRhythm(rhythm: MultipleNoteLists) {
        _rhythm.value = rhythm
    }

    private val _beatDurationType = MutableStateFlow(NoteDuration.Eighth)
    override val beatDurationType = _beatDurationType.asStateFlow()
    override fun setBeatDurationType(beatDurationType: NoteDuration) {
        _beatDurationType.value = beatDurationType
    }

    private val _beatsPerMinute = MutableStateFlow(140f)
    override val beatsPerMinute = _beatsPerMinute.asStateFlow()
    override fun setBeatsPerMinute(beatsPerMinute: Float) {
        _beatsPerMinute.value = beatsPerMinute
    }
    /**
     * Moves the tempo by whole steps of beatsPerMinuteStep. With the defaults, numSteps = 3 gives
     * 140 + 3 * 1 = 143, and numSteps = -2 gives 138. The sum goes straight to setBeatsPerMinute.
     */
    override fun modifyBeatsPerMinute(numSteps: Int) {
        setBeatsPerMinute(beatsPerMinute.value + numSteps * beatsPerMinuteStep.value)
    }

    private val _beatsPerMinuteStep = MutableStateFlow(1f)
    override val beatsPerMinuteStep = _beatsPerMinuteStep.asStateFlow()
    override fun setBeatsPerMinuteStep(beatsPerMinuteStep: Float) {
        _beatsPerMinuteStep.value = beatsPerMinuteStep
    }

    /**
     * The default range is 20 to 500 bpm, and setting new limits leaves the current beatsPerMinute
     * value unchanged.
     */
    private val _beatsPerMinuteLimits =
        MutableStateFlow(MetronomeData.BeatsPerMinuteLimits(20f, 500f))
    override val beatsPerMinuteLimits = _beatsPerMinuteLimits.asStateFlow()
    override fun setBeatsPerMinuteLimits(limits: MetronomeData.BeatsPerMinuteLimits) {
        _beatsPerMinuteLimits.value = limits
    }

    private val _mixerEffects = MutableStateFlow(MixerEffectList())
    override val mixerEffects = _mixerEffects.asStateFlow()

    override fun setMixerEffects(effects: MixerEffectList) {
        _mixerEffects.value = effects
    }

    /**
     * The added effect is read back as the last element of the updated list, so this relies on
     * MixerEffectList.addEffect placing it at the end. The caller gets the stored instance rather
     * than the argument.
     */
    override fun addEffect(effect: MixerEffect) : MixerEffect {
        _mixerEffects.value = mixerEffects.value.addEffect(effect)
        return mixerEffects.value.effects.last()
    }

    /**
     * Returns the stored effect whose key matches the argument's key, or null when no entry with
     * that key exists after the update.
     */
    override fun modifyEffect(effect: MixerEffect): MixerEffect? {
        _mixerEffects.value = mixerEffects.value.modifyEffect(effect)
        return mixerEffects.value.effects.firstOrNull { it.key == effect.key }
    }

    /**
     * Replaces the list with MixerEffectList.deleteEffect's result and does not report whether any
     * effect matched the key.
     */
    override fun deleteEffect(effectKey: Long) {
        _mixerEffects.value = mixerEffects.value.deleteEffect(effectKey)
    }

    override fun reset() {}
    override fun resetOnlySettings() {}
}
