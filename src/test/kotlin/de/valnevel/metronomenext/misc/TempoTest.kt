/*
 * Checks tempo conversions between BPM, ticks per second and beat intervals. Also checks
 * TapInEvaluator, which turns tap times in nanoseconds into an interval estimate and a prediction
 * of the next tap.
 */
package de.valnevel.metronomenext.misc

import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.inNormalizedUnits
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TempoTest {
    @Test
    fun aQuarterAt120BpmLastsHalfASecond() {
        val ticksPerSecond = Bpm(120f, NoteDuration.Quarter).toTicksPerSecond()
        // A quarter's length in normalized units divided by ticks per second gives seconds: 60 s /
        // 120 = 0.5 s.
        assertEquals(0.5f, NoteDuration.Quarter.inNormalizedUnits() / ticksPerSecond, 1e-6f)
        // 120 eighths per minute is half the speed in ticks
        assertEquals(ticksPerSecond / 2, Bpm(120f, NoteDuration.Eighth).toTicksPerSecond(), 1e-3f)
        // The interval between beats at 120 BPM is 0.5 s, as 500 000 000 ns or 500 ms; nanosToBpm
        // turns it back.
        assertEquals(500_000_000L, bpmToNanos(120f))
        assertEquals(500L, bpmToMillis(120f))
        assertEquals(120f, nanosToBpm(500_000_000L), 1e-3f)
    }

    @Test
    fun tapInEstimatesASteadyIntervalAndPredictsTheNextTap() {
        // bpmToMillis gives 200 ms for 300 BPM and 2000 ms for 30 BPM.
        val evaluator = TapInEvaluator(100, bpmToMillis(300f), bpmToMillis(30f))
        evaluator.tap(1_000_000_000L)
        assertEquals(1, evaluator.numValues)
        // With a single tap there is no interval yet, which dtNanos shows as Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, evaluator.dtNanos)
        // slightly uneven taps 0.5 s apart
        listOf(1_505_000_000L, 1_998_000_000L, 2_502_000_000L, 3_000_000_000L).forEach { evaluator.tap(it) }
        assertEquals(5, evaluator.numValues)
        assertEquals(120f, nanosToBpm(evaluator.dtNanos), 1f)
        // Last tap at 3.0 s plus the estimated 0.5 s interval, within 5 ms.
        assertEquals(3_500_000_000.0, evaluator.predictedNextTapNanos.toDouble(), 5e6)
    }

}
