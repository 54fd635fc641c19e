/*
 * Backs the metronome state with named preferences from ResourcesBase, all created against one
 * settings file and exposed as the StateFlows the interface requires. Every tempo write goes
 * through makeMultipleOfStepAndLimit with the current step and limits, so the tempo, step and
 * limit setters each read the others' latest flow values. The effect methods build a new
 * MixerEffectList from the current one and store it whole.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Single instance injected by Hilt with the application context and scope, which are passed on to
 * ResourcesBase.
 */
@Singleton
class MetronomeDataStore @Inject constructor(
    @ApplicationContext context: Context,
    val applicationScope: CoroutineScope
) : ResourcesBase("metronome-settings.dbs", context, applicationScope), MetronomeData {

    private val rhythmPref = createSerializablePreference(
        "rhythm",
        MultipleNoteLists(persistentListOf(persistentListOf(
            Note(NoteType.EPrime, 1f, NoteDuration.Quarter))))
    )
    override val rhythm = rhythmPref.asStateFlow()

    private val beatDurationTypePref = createSerializablePreference(
        "beat duration type",
        NoteDuration.Quarter
    )
    override val beatDurationType = beatDurationTypePref.asStateFlow()

    private val beatsPerMinutePref = createPreference("beats per minute", 100f)
    override val beatsPerMinute = beatsPerMinutePref.asStateFlow()

    private val beatsPerMinuteStepPref = createPreference("beats per minute step", 1f)
    override val beatsPerMinuteStep = beatsPerMinuteStepPref.asStateFlow()

    private val mixerEffectsPref = createSerializablePreference(
        "mixer effects",
        MixerEffectList()
    )
    override val mixerEffects = mixerEffectsPref.asStateFlow()

    private val beatsPerMinuteLimitsPref = createSerializablePreference(
        "beats per minute limits",
        MetronomeData.BeatsPerMinuteLimits(min = 20f, max = 400f)
    )
    override val beatsPerMinuteLimits = beatsPerMinuteLimitsPref.asStateFlow()

    override fun reset() {
        resetAllPreferences()
    }

    /**
     * Restores only the limits and the step. The stored tempo is left as it is and is not
     * re-snapped to them here.
     */
    override fun resetOnlySettings() {
        beatsPerMinuteLimitsPref.reset()
        beatsPerMinuteStepPref.reset()
    }
    override fun setRhythm(rhythm: MultipleNoteLists) {
        rhythmPref.set(rhythm)
    }

    override fun setMixerEffects(effects: MixerEffectList) {
        mixerEffectsPref.set(effects)
    }

    override fun setBeatDurationType(beatDurationType: NoteDuration) {
        beatDurationTypePref.set(beatDurationType)
    }

    override fun setBeatsPerMinute(beatsPerMinute: Float) {
        beatsPerMinutePref.set(beatsPerMinuteLimits.value.makeMultipleOfStepAndLimit(beatsPerMinute, beatsPerMinuteStep.value))
    }

    /**
     * Snaps the current tempo to the new step before storing that step, and writes the tempo only
     * when it moves by more than 0.001. For example, tempo 100 with step 3 and limits 20 to 400
     * becomes 99.
     */
    override fun setBeatsPerMinuteStep(beatsPerMinuteStep: Float) {
        val bpm: Float = beatsPerMinute.value
        val bpmMultiple = beatsPerMinuteLimits.value.makeMultipleOfStepAndLimit(
            bpm, beatsPerMinuteStep)
        beatsPerMinuteStepPref.set(beatsPerMinuteStep)
        if (abs(bpm - bpmMultiple) > 0.001)
            beatsPerMinutePref.set(bpmMultiple)
    }

    // >=1 -> increase, <=-1 -> decrease
    override fun modifyBeatsPerMinute(numSteps: Int) {
        // numSteps > 0 -> increase, numSteps < 0 -> decrease
        val bpm: Float = beatsPerMinute.value
        val step: Float = beatsPerMinuteStep.value
        // Rounds the current tempo to a step count so that it moves by whole steps. Tempo 399,
        // step 3 and numSteps 1 give 402, which is clamped back to 399 at the upper limit.
        val currentStep: Long = (bpm / step).roundToLong()
        val newBpm = (currentStep + numSteps).toFloat() * step
        beatsPerMinutePref.set(beatsPerMinuteLimits.value.makeMultipleOfStepAndLimit(newBpm, step))
    }

    override fun setBeatsPerMinuteLimits(limits: MetronomeData.BeatsPerMinuteLimits) {
        // The limits are stored before the tempo is re-snapped against the limits read back from
        // the flow.
        beatsPerMinuteLimitsPref.set(limits)
        beatsPerMinutePref.set(beatsPerMinuteLimits.value.makeMultipleOfStepAndLimit(
            beatsPerMinute.value, beatsPerMinuteStep.value))
    }

    override fun addEffect(effect: MixerEffect): MixerEffect {
        val newList = mixerEffects.value.addEffect(effect)
        mixerEffectsPref.set(newList)
        // Returns the last entry of the updated list as the added effect.
        return newList.effects.last()
    }
    /**
     * Returns the stored entry with the given key after the change, or null when no entry has that
     * key.
     */
    override fun modifyEffect(effect: MixerEffect): MixerEffect? {
        val newList = mixerEffects.value.modifyEffect(effect)

        // only modify the list if we found the effect with the same key in the list.
        return newList.effects.find { it.key == effect.key }?.also { mixerEffectsPref.set(newList) }
    }

    override fun deleteEffect(effectKey: Long) {
        mixerEffectsPref.set(mixerEffects.value.deleteEffect(effectKey))
    }
}
