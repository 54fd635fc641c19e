/*
 * Turns tap times into a beat length and a forecast of the next tap. Each tap() is checked against
 * the previous tap and then kept in a window of at most numberOfEvaluations times. From two taps
 * on, the window is fitted by least squares, and reset() clears the window and both estimates.
 */
package de.valnevel.metronomenext.misc

/**
 * Estimates a beat interval from taps.
 * A fit through the tap times of the current sequence (at most the last numberOfEvaluations
 * taps) gives the interval and the time of the next tap, so more taps give more accuracy.
 * A tap closer than intervalMin to the previous one is ignored; one further than intervalMax
 * starts a new sequence.
 * @param numberOfEvaluations Maximum number of taps in the fit.
 * @param intervalMin Shortest allowed interval between taps in milliseconds.
 * @param intervalMax Longest allowed interval between taps in milliseconds.
 */
class TapInEvaluator(
    private val numberOfEvaluations: Int,
    private val intervalMin: Long,
    private val intervalMax: Long
) {
    private val taps = ArrayDeque<Long>()

    /** Number of taps in the current sequence, 1 on its first tap. */
    var numValues = 0
        private set

    /** Estimated interval between taps in nanoseconds, Long.MAX_VALUE while unknown. */
    var dtNanos = Long.MAX_VALUE
        private set

    /** Predicted System.nanoTime of the next tap, Long.MAX_VALUE while unknown. */
    var predictedNextTapNanos = Long.MAX_VALUE
        private set

    val maximumAllowedDtInMillis: Long get() = intervalMax

    /** Adds a tap at the given System.nanoTime. */
    fun tap(nanos: Long) {
        // A too-early tap is dropped entirely, so it neither counts nor shifts the window. A
        // too-late tap discards the old sequence, and this tap starts a new one.
        taps.lastOrNull()?.let { last ->
            if (nanos - last < intervalMin * 1_000_000L)
                return
            if (nanos - last > intervalMax * 1_000_000L)
                reset()
        }
        taps.addLast(nanos)
        numValues += 1
        // numValues keeps counting after the window is full: with 4 evaluations, the fifth tap
        // gives numValues 5 but fits only the last 4 times.
        if (taps.size > numberOfEvaluations)
            taps.removeFirst()
        if (taps.size < 2)
            return

        // least squares fit of tap time over tap index: time = t0 + offset + index * slope
        val n = taps.size
        val t0 = taps.first()
        // Indices run 0..n-1, so their mean is (n-1)/2. Times are taken relative to t0 to keep the
        // doubles small.
        val meanX = (n - 1) / 2.0
        val meanY = taps.sumOf { (it - t0).toDouble() } / n
        var sxy = 0.0
        var sxx = 0.0
        taps.forEachIndexed { i, t ->
            sxy += (i - meanX) * (t - t0 - meanY)
            sxx += (i - meanX) * (i - meanX)
        }
        val slope = sxy / sxx
        dtNanos = slope.toLong()
        // Extrapolates the line to index n, one past the last tap. Taps at 0, 500 and 1000 ms give
        // a slope of 500 ms and a prediction at 1500 ms.
        predictedNextTapNanos = t0 + (meanY + (n - meanX) * slope).toLong()
    }

    /** Forgets all taps. */
    fun reset() {
        taps.clear()
        numValues = 0
        dtNanos = Long.MAX_VALUE
        predictedNextTapNanos = Long.MAX_VALUE
    }
}
