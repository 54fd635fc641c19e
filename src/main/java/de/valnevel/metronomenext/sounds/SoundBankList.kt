/*
 * Holds an immutable, serializable list of sound banks that can be looked up by position or by a
 * Long key. Every add, modify or delete returns a new SoundBankList and leaves this one unchanged.
 * Adding keeps keys unique within the list by drawing random keys from createNewKey.
 */
package de.valnevel.metronomenext.sounds

import de.valnevel.metronomenext.serializers.PersistentListSerializer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable
import kotlin.random.Random

@Serializable
data class SoundBankList(
    @Serializable(PersistentListSerializer::class)
    val soundBanks: PersistentList<SoundBank>
) {
    constructor() : this(persistentListOf())
    constructor(vararg soundBanks: SoundBank) : this(soundBanks.asList().toPersistentList())

    val size: Int
        get() = soundBanks.size

    operator fun get(index: Int) = soundBanks[index]

    fun getOrNull(index: Int) = soundBanks.getOrNull(index)

    fun indexOfKey(key: Long) = soundBanks.indexOfFirst { it.key == key }

    fun getByKey(key: Long) = soundBanks.firstOrNull { it.key == key }

    fun addSoundBank(soundBank: SoundBank, index: Int = -1): SoundBankList {
        // A key of Long.MAX_VALUE or a key which is already in use is replaced by a new key
        val newSoundBank = if (soundBank.key == SoundBank.NO_KEY || soundBanks.firstOrNull { it.key == soundBank.key } != null)
            soundBank.copy(key = createNewKey()) else soundBank
        // An index below zero or past the end appends; for example, with 3 banks, index -1 or 7
        // both insert at position 3.
        val i = if (index < 0 || index > soundBanks.size)
            soundBanks.size else index
        return SoundBankList(soundBanks = soundBanks.addingAt(index = i, element = newSoundBank))
    }

    fun addSoundBanks(soundBanks: List<SoundBank>): SoundBankList {
        val newKeys = mutableListOf<Long>()
        // Every incoming bank gets a fresh key, even one whose key was already free, and newKeys
        // stops two banks of the same batch from drawing the same key.
        val newSoundBanks = soundBanks.map {
            val key = createNewKey(newKeys)
            newKeys.add(key)
            it.copy(key = key)
        }
        return SoundBankList(soundBanks = this.soundBanks.addingAll(newSoundBanks))
    }

    fun modifySoundBank(soundBank: SoundBank): SoundBankList {
        val index = indexOfKey(soundBank.key)
        // A key not found in the list leaves it unchanged and returns this same instance.
        return if (index >= 0) {
            val list = this.soundBanks.builder()
            list.set(index, soundBank)
            SoundBankList(soundBanks = list.build())
        } else {
            this
        }
    }

    fun deleteSoundBank(key: Long): SoundBankList {
        // Removes every bank carrying that key, and an unknown key yields an equal list.
        val filteredSoundBanks = this.soundBanks.removingAll { it.key == key }
        return this.copy(soundBanks = filteredSoundBanks)
    }

    private fun createNewKey(additionalForbiddenKeys: List<Long>? = null): Long {
        while (true) {
            // Draws from 0 up to Long.MAX_VALUE - 2 and retries until the key is unused by the
            // list and absent from additionalForbiddenKeys.
            val key = Random.nextLong(0L, Long.MAX_VALUE - 1L)
            if (soundBanks.none { it.key == key }
                && additionalForbiddenKeys?.contains(key) != true) return key
        }
    }
}
