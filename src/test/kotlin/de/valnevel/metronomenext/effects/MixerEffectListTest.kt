/*
 * Checks MixerEffectList as an immutable list of effects. Every edit returns a list, and adding
 * gives each effect a unique key. Modify and delete find effects by key, and the whole list
 * survives a JSON round trip. The two fixtures differ in key: stop carries MixerEffect.NO_KEY,
 * volume a fixed 7.
 */
package de.valnevel.metronomenext.effects

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

// Robolectric for every test: android-all on the class path makes kotlin.random reach android.os.Build
@RunWith(AndroidJUnit4::class)
class MixerEffectListTest {
    private val stop = StopPlaybackEffect(4L, true, MixerEffect.NO_KEY)
    private val volume = VolumeEffect(0.5f, true, 7L)

    @Test
    fun addGivesNewAndTakenKeysAFreshUniqueKey() {
        // Volume keeps key 7 at index 0. Stop has NO_KEY and the copied volume repeats 7, so each
        // of them must be given a new key.
        val list = MixerEffectList(volume).addEffect(stop).addEffect(volume.copy(volume = 0.2f))
        assertEquals(3, list.size)
        assertEquals(3, list.effects.map { it.key }.toSet().size)
        assertEquals(7L, list.get(0).key)
        assertNotEquals(MixerEffect.NO_KEY, list.get(1).key)
        // a batch gets keys that differ from each other and from the list's
        val batch = list.addEffects(listOf(stop, stop))
        // Two NO_KEY stops on top of three keyed effects give five distinct keys only if each stop
        // got its own key.
        assertEquals(5, batch.effects.map { it.key }.toSet().size)
    }

    @Test
    fun addInsertsAtIndexAndAppendsOutOfRange() {
        val list = MixerEffectList(volume, volume.copy(key = 8L))
        // Index 1 goes between the two volumes; index 9 is past size 2, so the stop lands at the
        // end, index 2.
        assertEquals(1, list.addEffect(stop, 1).effects.indexOfFirst { it is StopPlaybackEffect })
        assertEquals(2, list.addEffect(stop, 9).effects.indexOfFirst { it is StopPlaybackEffect })
    }

    @Test
    fun modifyAndDeleteWorkByKey() {
        val list = MixerEffectList(volume, stop.copy(key = 3L))
        val modified = list.modifyEffect(volume.copy(volume = 0.9f))
        assertEquals(0.9f, (modified.getByKey(7L) as VolumeEffect).volume)
        assertEquals(0, modified.indexOfKey(7L))
        // No effect has key 99, so modifyEffect hands back the very same instance, not just an
        // equal copy.
        assertSame(list, list.modifyEffect(volume.copy(key = 99L)))
        assertEquals(listOf(3L), list.deleteEffect(7L).effects.map { it.key })
        // An unknown key on delete is checked only for equality, not identity.
        assertEquals(list, list.deleteEffect(99L))
    }

    @Test
    fun polymorphicListSurvivesJson() {
        val list = MixerEffectList(volume, stop.copy(key = 3L), RandomMuteEffect(0.3f, 2, key = 4L))
        // Three different subclasses in one list must decode back to equal effects of the same
        // classes.
        val json = Json.encodeToString(MixerEffectList.serializer(), list)
        assertEquals(list, Json.decodeFromString(MixerEffectList.serializer(), json))
    }
}
