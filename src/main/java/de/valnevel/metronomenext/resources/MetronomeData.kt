/*
 * Defines the metronome state as read-only StateFlows, each changed through its matching setter or
 * effect method. The nested limits type rounds a tempo to a whole multiple of a step that lies
 * between a minimum and a maximum.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.NoteDuration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

interface MetronomeData {
    @Serializable
    data class BeatsPerMinuteLimits(
        val min: Float,
        val max: Float
    ) {
        /**
         * Finds the lowest and highest step counts inside the limits, snapping a bound that lies
         * within 0.001 of a multiple onto that multiple, then clamps the rounded step count of
         * value between them. With min 20, max 400 and step 7 the bounds are 3 and 57, and value
         * 100 rounds to 14, giving 98.
         */
        fun makeMultipleOfStepAndLimit(value: Float, step: Float): Float {
            val lowerStep: Long =
                if (abs(min / step - (min / step).roundToLong()) < 0.001)
                    (min / step).roundToLong()
                else
                    ceil(min / step).toLong()
            val upperStep: Long =
                if (abs(max / step - (max / step).roundToLong()) < 0.001)
                    (max / step).roundToLong()
                else
                    floor(max / step).toLong()
            val closestStep = (value / step).roundToLong()
            // When no multiple fits the range, as with min 20, max 25 and step 30 giving bounds 1
            // and 0, it takes the bound nearer the rounded value, with at least one step. Here
            // that gives 30, which lies outside the limits.
            return step * if (lowerStep > upperStep) {
                if (abs(closestStep - lowerStep) < abs(closestStep - upperStep))
                    lowerStep.coerceAtLeast(1L)
                else
                    upperStep.coerceAtLeast(1L)
            } else
                closestStep.coerceIn(lowerStep, upperStep)
        }
    }

    val rhythm: StateFlow<MultipleNoteLists>
    val beatDurationType: StateFlow<NoteDuration>
    val beatsPerMinute: StateFlow<Float>
    val beatsPerMinuteStep: StateFlow<Float>
    val mixerEffects: StateFlow<MixerEffectList>
    val beatsPerMinuteLimits: StateFlow<BeatsPerMinuteLimits>

    fun reset()

    fun resetOnlySettings()

    fun setRhythm(rhythm: MultipleNoteLists)

    fun setMixerEffects(effects: MixerEffectList)

    fun setBeatDurationType(beatDurationType: NoteDuration)

    fun setBeatsPerMinute(beatsPerMinute: Float)

    fun setBeatsPerMinuteStep(beatsPerMinuteStep: Float)

    // >=1 -> increase, <=-1 -> decrease
    fun modifyBeatsPerMinute(numSteps: Int)

    fun setBeatsPerMinuteLimits(limits: BeatsPerMinuteLimits)

    fun addEffect(effect: MixerEffect): MixerEffect

    fun modifyEffect(effect: MixerEffect): MixerEffect?

    fun deleteEffect(effectKey: Long)
}
