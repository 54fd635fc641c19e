/*
 * Names a sound bank by a free text string or by a built-in entry that asString turns into a
 * localized resource string.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import de.valnevel.metronomenext.R
import kotlinx.serialization.Serializable

@Serializable
data class SoundBankName(val name: String, val resIdEnum: ResId) {
    constructor(name: String): this(name, ResId.None)
    constructor(resIdEnum: ResId) : this("", resIdEnum)

    enum class ResId {
        Percussion, Sine, None
    }

    fun asString(context: Context): String {
        return when(resIdEnum) {
            ResId.Percussion -> context.getString(R.string.percussion)
            ResId.Sine -> context.getString(R.string.sine_waves)
            // Only None falls back to the stored name, which the one-argument enum constructor
            // leaves empty.
            ResId.None -> name
        }
    }
}
