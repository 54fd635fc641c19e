/*
 * Writes through MetronomeDataStore, SettingsDataStore and SoundsDataStore, then reads the values
 * back. The read comes either from a second instance on the same context or from the same instance
 * after a reset. Writes land in the background on the shared scope, so reads from new instances go
 * through reread, which polls until the written value shows. Values on the writing instance itself
 * are checked directly.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.sounds.SoundBankName
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Values written through one store instance are read by the next one (an app restart). */
@RunWith(AndroidJUnit4::class)
class StoresPersistenceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * With a SupervisorJob, one failing store coroutine does not cancel those of the other
     * instances on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Builds fresh instances until the condition holds: the background write has landed. */
    private fun <S> reread(build: () -> S, check: (S) -> Boolean): S {
        // Up to 100 tries 50 ms apart, about 5 s. Because repeat and let are inline, return it
        // leaves reread at once on a match.
        repeat(100) {
            build().let { if (check(it)) return it }
            Thread.sleep(50)
        }
        // On timeout a last fresh instance is returned unchecked, so the assertions that follow
        // report what was actually read.
        return build()
    }

    @Test
    fun tempoRhythmEffectAndSettingsSurviveARestart() {
        // Every Note field is set explicitly, including key 3, so a lost field shows up in the
        // comparison.
        val rhythm = MultipleNoteLists(persistentListOf(Note(NoteType.HiHat, 0.5f, NoteDuration.EighthTriplet, 3L)))
        MetronomeDataStore(context, scope).apply {
            setBeatsPerMinute(133f)
            setRhythm(rhythm)
            addEffect(StopPlaybackEffect(3L, true, 5L))
        }
        // The reread below treats 0 as not yet written, so the delay must be nonzero.
        SettingsDataStore(context, scope).setVisualDelay(-40)

        // The BPM is not part of the condition; it is written first and expected to have landed
        // with the rhythm and the effect.
        val metronome = reread({ MetronomeDataStore(context, scope) }) { it.rhythm.value == rhythm && it.mixerEffects.value.size == 1 }
        assertEquals(133f, metronome.beatsPerMinute.value)
        assertEquals(rhythm, metronome.rhythm.value)
        assertEquals(StopPlaybackEffect(3L, true, 5L), metronome.mixerEffects.value.getByKey(5L))
        // Waits for any nonzero delay, then expects exactly -40.
        assertEquals(-40, reread({ SettingsDataStore(context, scope) }) { it.visualDelayInMillis.value != 0 }
            .visualDelayInMillis.value)
    }

    @Test
    fun resetRestoresDefaults() {
        val settings = SettingsDataStore(context, scope)
        settings.setAppearance(SettingsData.Appearance(SettingsData.NightMode.On, false, true))
        settings.setScreenAlwaysOn(true)
        // reset on the same instance brings back a default Appearance and a screen that is not
        // kept on.
        settings.reset()
        assertEquals(SettingsData.Appearance(), settings.appearance.value)
        assertEquals(false, settings.screenAlwaysOn.value)

        val metronome = MetronomeDataStore(context, scope)
        metronome.setBeatsPerMinuteStep(5f)
        metronome.setBeatsPerMinute(133f)
        // The tempo reads 135, not the 133 that was set, and survives resetOnlySettings; only the
        // step goes back to 1.
        metronome.resetOnlySettings()
        assertEquals(1f, metronome.beatsPerMinuteStep.value)
        assertEquals(135f, metronome.beatsPerMinute.value)
        // A full reset restores the tempo too, to 100.
        metronome.reset()
        assertEquals(100f, metronome.beatsPerMinute.value)
    }

    @Test
    fun activeSoundBankFollowsCustomBanks() {
        val sounds = SoundsDataStore(context, scope)
        sounds.addSoundBank(SoundBank(SoundBankName("mine")))
        val mine = sounds.customSoundBanks.value[0]
        sounds.setActiveSoundBank(mine)
        // The active bank follows the rename of the custom bank it points to, even though the
        // active value was set before the rename.
        sounds.modifySoundBank(mine.copy(name = SoundBankName("renamed")))
        assertEquals("renamed", sounds.activeSoundBank.value.name.name)
        // Deleting the active custom bank makes the first predefined bank active.
        sounds.setSoundBanks(sounds.customSoundBanks.value.deleteSoundBank(mine.key))
        assertEquals(sounds.predefinedSoundBanks[0], sounds.activeSoundBank.value)
    }
}
