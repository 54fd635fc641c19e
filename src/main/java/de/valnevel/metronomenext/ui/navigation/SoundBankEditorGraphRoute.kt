/*
 * Carries a sound bank through navigation as a JSON string: create encodes it, and the soundBank
 * getter decodes it on every access.
 */
package de.valnevel.metronomenext.ui.navigation

import de.valnevel.metronomenext.sounds.SoundBank
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SoundBankEditorGraphRoute(
    val name: String,
    val serializedSoundBank: String,
    val stableId: Long,
)
{
    val soundBank: SoundBank
        get() {
            // Each read parses the string again, yielding a fresh SoundBank rather than a cached
            // one.
            return Json.decodeFromString<SoundBank>(serializedSoundBank)
        }

    companion object {
        fun create(name: String, soundBank: SoundBank, stableId: Long): SoundBankEditorGraphRoute {
            return SoundBankEditorGraphRoute(
                name = name,
                serializedSoundBank = Json.encodeToString(soundBank),
                stableId = stableId
            )
        }
    }
}
