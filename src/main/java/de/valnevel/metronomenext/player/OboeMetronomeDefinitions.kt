/*
 * Adapts the rhythm, effects and sound bank into the form the native mixer reads. The note list
 * definition passes note types as sound indices and durations as ticks, straight from the rhythm.
 * The effect list definition keeps only the activated mixer effects and converts their speeds into
 * ticks per second at the beat's note duration. The helpers report whether speed may change or
 * playback may stop by itself, give the overall volume factor, and load each sound index's samples
 * on the IO dispatcher.
 */
package de.valnevel.metronomenext.player

import android.content.Context
import de.valnevel.metronomenext.audio.OboeMetronome
import de.valnevel.metronomenext.audio.OboeMetronome.EffectListDefinition.EffectType
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.misc.Bpm
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.notes.inNormalizedUnits
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.sounds.SoundBank
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The note lists of a rhythm for the mixer: sound index = note type ordinal, durations in ticks. */
class NoteListDefinitionForOboeMetronome(private val rhythm: MultipleNoteLists) : OboeMetronome.NoteListDefinition {
    override val numNoteLists get() = rhythm.noteLists.size
    override fun noteListSize(noteListIndex: Int) = rhythm[noteListIndex].size
    override fun noteType(noteListIndex: Int, noteIndex: Int) = rhythm[noteListIndex][noteIndex].type.ordinal
    override fun noteDurationInTicks(noteListIndex: Int, noteIndex: Int) =
        rhythm[noteListIndex][noteIndex].duration.inNormalizedUnits().toInt()
    override fun noteVolume(noteListIndex: Int, noteIndex: Int) = rhythm[noteListIndex][noteIndex].volume
    override fun noteKey(noteListIndex: Int, noteIndex: Int) = rhythm[noteListIndex][noteIndex].key
}

/**
 * The activated effects that the mixer runs (stop playback, random mute, modify speed), with
 * speeds in ticks per second for the beat duration of bpm. The volume effect goes through
 * volumeScaling; the stopwatch and tap-in effects are the UI's.
 */
class EffectListDefinitionForOboeMetronome(
    effects: MixerEffectList,
    private val bpm: Bpm,
    private val bpmLimits: MetronomeData.BeatsPerMinuteLimits,
    bpmStep: Float
) : OboeMetronome.EffectListDefinition {
    /**
     * Filtered once at construction, so effectIndex always refers to this list, not to
     * effects.effects.
     */
    private val effects = effects.effects.filter {
        it.isActivated && (it is StopPlaybackEffect || it is RandomMuteEffect || it is ModifySpeedEffect)
    }
    private fun ticksPerSecond(beatsPerMinute: Float) = Bpm(beatsPerMinute, bpm.noteDuration).toTicksPerSecond()

    override val numEffects get() = effects.size
    override fun effectKey(effectIndex: Int) = effects[effectIndex].key
    /**
     * else is reached only by ModifySpeedEffect, since the filter lets nothing else through.
     */
    override fun effectType(effectIndex: Int) = when (effects[effectIndex]) {
        is StopPlaybackEffect -> EffectType.StopPlayback
        is RandomMuteEffect -> EffectType.RandomMute
        else -> EffectType.ModifySpeed
    }
    /**
     * Each per-type getter casts, so it may only get an index whose effectType matches; any other
     * index throws ClassCastException.
     */
    override fun stopAtCycle(effectIndex: Int) = (effects[effectIndex] as StopPlaybackEffect).stopAfterNCycles
    override fun muteProbability(effectIndex: Int) = (effects[effectIndex] as RandomMuteEffect).muteProbability
    override fun startAtCycle(effectIndex: Int) = (effects[effectIndex] as RandomMuteEffect).startAtNthCycle.toLong()
    override fun changeSpeedEveryNthCycle(effectIndex: Int) =
        (effects[effectIndex] as ModifySpeedEffect).changeSpeedEveryNthCycle.toLong()
    /**
     * The step is a bpm at the beat's note duration: 5 bpm with quarter beats is 5 / 60 × 960 = 80
     * ticks per second.
     */
    override fun ticksPerSecondStep(effectIndex: Int) = ticksPerSecond((effects[effectIndex] as ModifySpeedEffect).bpmStep)
    override fun speedLimit(effectIndex: Int) =
        ticksPerSecond((effects[effectIndex] as ModifySpeedEffect).limit.coerceIn(bpmLimits.min, bpmLimits.max))
    override fun stopPlaybackWhenLimitIsReached(effectIndex: Int) =
        (effects[effectIndex] as ModifySpeedEffect).stopPlaybackAtLimit
    /**
     * The overall bpm step, converted at the same note duration as the effects.
     */
    override val enforceSpeedAsMultipleOfGivenTicks = ticksPerSecond(bpmStep)
}

/** Inverse of Bpm.toTicksPerSecond. */
fun bpmFromTicksPerSecond(ticksPerSecond: Float, fixedDuration: NoteDuration) =
    ticksPerSecond * 60f / fixedDuration.inNormalizedUnits()

fun hasActiveSpeedChangingEffect(effects: MixerEffectList) =
    effects.effects.any { it is ModifySpeedEffect && it.isActivated }

/** True if the mixer may stop playback by itself: a stop effect, or a speed change stopping at its limit. */
fun hasStopPlaybackEffect(effects: MixerEffectList) = effects.effects.any {
    // A speed change that only stops changing at its limit does not count.
    it.isActivated && (it is StopPlaybackEffect || (it is ModifySpeedEffect && it.stopPlaybackAtLimit))
}

/** Product of the volumes of the activated volume effects, 1 if there are none. */
fun volumeScaling(effects: MixerEffectList) =
    effects.effects.filterIsInstance<VolumeEffect>().filter { it.isActivated }.fold(1f) { v, e -> v * e.volume }

/**
 * The samples of every note type in entry order (the mixer's sound index) with their sample
 * rates; a sound that can't be loaded falls back to the default bank's sound.
 */
suspend fun SoundBank.toSampleRatesAndFloatArrays(context: Context): Pair<IntArray, List<FloatArray>> =
    withContext(Dispatchers.IO) {
        // A failing sound is loaded from a default SoundBank() instead, one type at a time, so the
        // bank's other sounds are kept. If the default also fails, the exception propagates.
        val samples = NoteType.entries.map {
            try { getSamples(it, context) } catch (e: Exception) { SoundBank().getSamples(it, context) }
        }
        // Both results keep NoteType entry order, so index i in each belongs to the type whose
        // ordinal noteType() reports as i.
        Pair(samples.map { it.sampleRate }.toIntArray(), samples.map { it.samples })
    }
