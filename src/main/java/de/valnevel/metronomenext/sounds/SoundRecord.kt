package de.valnevel.metronomenext.sounds

import de.valnevel.metronomenext.R
import kotlinx.serialization.Serializable

/** The built-in recordings, with their raw WAV resources (48 kHz). */
@Serializable
enum class SoundRecord(val resId: Int) {
    Snare(R.raw.snare48_wav),
    Base(R.raw.base48_wav),
    Woodblock(R.raw.woodblock_high48_wav),
    Claves(R.raw.claves48_wav),
    Hihat(R.raw.hihat48_wav),
    Sticks(R.raw.sticks48_wav)
}
