package de.valnevel.metronomenext.sounds

import android.content.Context
import de.valnevel.metronomenext.notes.NoteType
import kotlinx.collections.immutable.ImmutableMap
import kotlinx.collections.immutable.toImmutableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Container for sounds to make up a sound bank.
 * @param name Name of sound bank.
 * @param sounds Map of note types to sounds. Note, that the sound for an entry can be non-existent.
 *   In that case, a default sound will be created, see [defaultSound].
 * @param key Unique id of the sound bank.
 */
@Serializable
data class SoundBank(
    val name: SoundBankName = SoundBankName(SoundBankName.ResId.Percussion),
    private val sounds: Map<NoteType, Sound> = emptyMap(),
    val key: Long = NO_KEY
) {
    companion object {
        /**
         * Sentinel default meaning the bank has no key assigned.
         */
        const val NO_KEY = Long.MAX_VALUE
    }

    /**
     * Not serialized; the cache is rebuilt from sounds whenever a bank is constructed or
     * deserialized. Being a body property, it is left out of equals, hashCode and copy, so a copy
     * gets a fresh cache.
     */
    @Transient
    private val _cache: ImmutableMap<NoteType, SoundCache> = NoteType.entries.associateWith {
        // A note type missing from sounds gets its default sound, so playback never lacks a sound.
        SoundCache(sounds[it] ?: defaultSound(it))
    }.toImmutableMap()

    /**
     * Get duration of the vibration of a specific sound within the sound bank.
     * @param noteType Note type of the sound.
     * @return Duration of the vibration in milliseconds.
     */
    fun vibrationDurationMillis(noteType: NoteType): Long {
        return getCache(noteType).sound.vibrationDurationMillis
    }

    /**
     * Get sound.
     * @param noteType Note type of the sound to be retrieved.
     * @return The sound for the requested note type.
     */
    fun getSound(noteType: NoteType): Sound {
        return getCache(noteType).sound
    }

    /**
     * Get sound as samples.
     *
     * @param noteType Note type of the sound to be retrieved as samples.
     * @param context App context.
     *
     * @return Stored values of a modulated sine. In case of [SoundExternalFile],
     *   the samples are directly from the sound file. In case, the actual sound is not available,
     *   e.g. the file was deleted in the meantime, we fallback to a default sound.
     */
    suspend fun getSamples(noteType: NoteType, context: Context): Sound.Samples {
        return getCache(noteType).get(context)
    }

    /**
     * Ensure that all sounds are cached (i.e. loaded and converted to sample waves, etc...)
     *
     * @param context App context.
     */
    suspend fun cache(context: Context) {
        // This also prepares default sounds, not only those stored in sounds.
        for (type in NoteType.entries) {
            getCache(type).prepare(context)
        }
    }

    /**
     * The non-null assertion cannot fail, because _cache holds an entry for every NoteType.
     */
    private fun getCache(noteType: NoteType): SoundCache = _cache[noteType]!!
}

/**
 * Create a default vibration pattern for a given note type.
 * @param noteType Note type, for which we want the vibration duration.
 * @return Duration of the vibration for the given note in milliseconds.
 */
private fun defaultVibration(noteType: NoteType): Long {
    // This when has no else branch, so adding a NoteType fails to compile until a duration is
    // chosen here.
    return when (noteType) {
        NoteType.C, NoteType.CRim -> 65L
        NoteType.A -> 80L
        NoteType.EPrime -> 50L
        NoteType.Pause -> 0L
        NoteType.GPrime, NoteType.HiHat -> 35L
    }
}

/**
 * Create default sound for sound bank.
 * @param noteType Note type for which to create the default sound.
 * @param vibrationDuration Duration of the vibration or null in which case a default vibration
 *   will be created.
 * @return Default sound.
 */
private fun defaultSound(noteType: NoteType, vibrationDuration: Long? = null): Sound {
    // An explicit duration overrides the per-type default. Pause defaults to 0, so it never
    // vibrates.
    val vd = vibrationDuration ?: defaultVibration(noteType)
    return when (noteType) {
        NoteType.C -> SoundBuiltIn(SoundRecord.Snare, 1.0f, vd)
        NoteType.A -> SoundBuiltIn(SoundRecord.Base, 1.0f, vd)
        NoteType.EPrime -> SoundBuiltIn(SoundRecord.Woodblock, 1.0f, vd)
        NoteType.Pause -> SoundMute(vd)
        NoteType.GPrime -> SoundBuiltIn(SoundRecord.Claves, 1.0f, vd)
        NoteType.HiHat -> SoundBuiltIn(SoundRecord.Hihat, 1.0f, vd)
        NoteType.CRim -> SoundBuiltIn(SoundRecord.Sticks, 1.0f, vd)
    }
}
