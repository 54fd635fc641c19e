/*
 * Models note durations as tick counts and as a grid of note value by tuplet kind. Each duration
 * sits in exactly one row of durationTable, so row() finds it, and its column is its TupletType
 * ordinal. The conversions swap the row or the column and read the grid, so the columns must
 * follow TupletType's entry order.
 */
package de.valnevel.metronomenext.notes

import kotlinx.serialization.Serializable

/**
 * Note durations: the plain quarter, eighth and sixteenth, and their triplets (3 in the time of
 * 2) and quintuplets (5 in the time of 4). The value is the duration in ticks: a quarter is 960,
 * which every triplet, every quintuplet and Quarter / 24 (the position grid) divide.
 */
@Serializable
enum class NoteDuration(internal val normalizedUnits: Long) {
    /**
     * A quarter triplet is 2/3 × 960 = 640 and a quarter quintuplet is 4/5 × 960 = 768. Each
     * smaller value halves the one above it.
     */
    Quarter(960), Eighth(480), Sixteenth(240),
    QuarterTriplet(640), EighthTriplet(320), SixteenthTriplet(160),
    QuarterQuintuplet(768), EighthQuintuplet(384), SixteenthQuintuplet(192)
}

// rows: the base types; columns: TupletType None, Triplet, Quintuplet
private val durationTable = arrayOf(
    arrayOf(NoteDuration.Quarter, NoteDuration.QuarterTriplet, NoteDuration.QuarterQuintuplet),
    arrayOf(NoteDuration.Eighth, NoteDuration.EighthTriplet, NoteDuration.EighthQuintuplet),
    arrayOf(NoteDuration.Sixteenth, NoteDuration.SixteenthTriplet, NoteDuration.SixteenthQuintuplet)
)

/**
 * first throws NoSuchElementException for a duration found in no row, so every new entry needs a
 * place in the table.
 */
private fun NoteDuration.row() = durationTable.first { this in it }

/** Duration in ticks. */
fun NoteDuration.inNormalizedUnits() = normalizedUnits

/** The plain duration of the same note value: Quarter, Eighth or Sixteenth. */
fun NoteDuration.getBaseType() = row()[0]

/** TupletType.None for plain durations. */
fun NoteDuration.getTupletType() = TupletType.entries[row().indexOf(this)]

/** The same tuplet type with another note value, e.g. EighthTriplet to QuarterTriplet. */
fun NoteDuration.changeBaseTypeTo(base: NoteDuration) = base.getBaseType().row()[getTupletType().ordinal]

/** The same note value with another tuplet type, e.g. Eighth to EighthTriplet. */
fun NoteDuration.changeTupletTypeTo(tuplet: TupletType) = row()[tuplet.ordinal]

@JvmName("baseTypeOf")
fun getBaseType(duration: NoteDuration) = duration.getBaseType()

/**
 * Only the base's row counts, not its tuplet kind: changeBaseTypeTo(EighthTriplet,
 * SixteenthQuintuplet) gives SixteenthTriplet.
 */
@JvmName("changeBaseTypeOf")
fun changeBaseTypeTo(duration: NoteDuration, base: NoteDuration) = duration.changeBaseTypeTo(base)

@JvmName("changeTupletTypeOf")
fun changeTupletTypeTo(duration: NoteDuration, tuplet: TupletType) = duration.changeTupletTypeTo(tuplet)

fun isTriplet(duration: NoteDuration) = duration.getTupletType() == TupletType.Triplet

fun isQuintuplet(duration: NoteDuration) = duration.getTupletType() == TupletType.Quintuplet
