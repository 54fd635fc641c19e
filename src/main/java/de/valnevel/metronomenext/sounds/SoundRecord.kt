/*
 * Lists the built-in recordings with their audio and display-name resources. As a serializable
 * enum, an entry is stored by its name, so stored banks refer to entries by name.
 */
package de.valnevel.metronomenext.sounds

import de.valnevel.metronomenext.R
import kotlinx.serialization.Serializable

/** The built-in recordings, with their raw WAV resources (48 kHz) and names. */
@Serializable
enum class SoundRecord(val resId: Int, val nameResId: Int) {
    Snare(R.raw.snare48_wav, R.string.snare),
    Base(R.raw.base48_wav, R.string.base_drum),
    Woodblock(R.raw.woodblock_high48_wav, R.string.woodblock),
    Claves(R.raw.claves48_wav, R.string.claves),
    Hihat(R.raw.hihat48_wav, R.string.hihat),
    Sticks(R.raw.sticks48_wav, R.string.sticks)
}
