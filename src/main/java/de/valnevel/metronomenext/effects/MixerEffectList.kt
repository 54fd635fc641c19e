/*
 * Holds an ordered, immutable list of effects, and each edit returns a list instead of changing
 * this one, so callers must keep the result. Adding assigns a random key, unique in the list, when
 * an effect's key is NO_KEY or already taken. Edits and deletions find effects by key.
 */
package de.valnevel.metronomenext.effects

import de.valnevel.metronomenext.serializers.PersistentListSerializer
import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList
import kotlinx.serialization.Serializable
import kotlin.random.Random

@Serializable
data class MixerEffectList (
    @Serializable(with = PersistentListSerializer::class)
    val effects: PersistentList<MixerEffect>
) {
    constructor() : this(persistentListOf<MixerEffect>())
    constructor(vararg effects: MixerEffect) : this(effects.asList().toPersistentList())

    val size: Int get() = effects.size

    fun get(index: Int) = effects[index]


    fun getOrNull(index: Int) = effects.getOrNull(index)

    fun indexOfKey(key: Long): Int {
        for (i in effects.indices) {
            if (effects[i].key == key)
                return i
        }
        return -1
    }

    fun getByKey(key: Long): MixerEffect? {
        return effects.firstOrNull { it.key == key }
    }

    fun addEffect(effect: MixerEffect, index: Int = -1): MixerEffectList {
        // Example: adding a copy of an effect whose key is already present stores a clone under a
        // new random key, so keys stay unique.
        val modifiedEffect = if (effect.key == MixerEffect.NO_KEY || effects.any { it.key == effect.key })
            effect.clone(createNewKey())
        else
            effect

        // Any index outside 0..size, such as the default -1, appends at the end.
        val indexAdjusted = if (index < 0 || index > effects.size)
            effects.size
        else
            index
        return MixerEffectList(effects = effects.addingAt(indexAdjusted, modifiedEffect))
    }

    fun addEffects(effects: List<MixerEffect>): MixerEffectList {
        val newKeys = mutableListOf<Long>()
        val newEffects = effects.map {
            // Each clone gets a fresh key even when its own key is unused; newKeys stops keys made
            // in this batch from colliding with each other.
            val newKey = createNewKey(newKeys)
            newKeys.add(newKey)
            it.clone(newKey)
        }
        return MixerEffectList(effects = this@MixerEffectList.effects.addingAll(newEffects))
    }

    fun modifyEffect(effect: MixerEffect): MixerEffectList {
        val index = indexOfKey(effect.key)
        return if (index >= 0) {
            // Replace the entry through a mutable builder of the persistent list
            val newEffects = effects.builder()
            newEffects[index] = effect
            MixerEffectList(newEffects.build())
        } else {
            // An unknown key leaves the list unchanged and returns this instance.
            this
        }
    }

    fun deleteEffect(key: Long): MixerEffectList {
        // Removes every entry with this key; if none match, it still returns an equal new list.
        val newEffects = effects.removingAll{ it.key == key }
        return MixerEffectList(newEffects)
    }

    private fun createNewKey(additionalForbiddenKeys: MutableList<Long>? = null): Long {
        while (true) {
            val key = Random.nextLong()
            // Loops until the random key clashes with neither the current effects nor the
            // additional keys.
            if (effects.none{ it.key == key} && (additionalForbiddenKeys == null || !additionalForbiddenKeys.any { it == key }))
                return key
        }
    }
}
