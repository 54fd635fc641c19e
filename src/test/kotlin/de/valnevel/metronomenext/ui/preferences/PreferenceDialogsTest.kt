/*
 * Tests the preference dialogs against real settings and metronome stores built on one background
 * scope. Each test collects a store's state flow into the composed dialog and acts on it through
 * visible labels. It then asserts on the store's current value, which checks both that the confirm
 * path writes through and that the stored value flows back into the theme or the tempo clamp.
 */
package de.valnevel.metronomenext.ui.preferences

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SettingsDataStore
import de.valnevel.metronomenext.resources.SoundsDataStore
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The preferences dialogs, wired to the real stores as the preference graph wires them. */
@RunWith(AndroidJUnit4::class)
class PreferenceDialogsTest {
    @get:Rule
    val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A SupervisorJob means one failing child coroutine does not cancel the others launched by
     * stores on this scope. Dispatchers.Default runs their work off the compose test clock.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Test
    fun darkAppearanceIsStoredAndDarkensTheTheme() {
        val settings = SettingsDataStore(context, scope)
        // Reassigned from inside the composition on every recomposition, so after the click it
        // holds the background of the theme built from the newly stored appearance.
        var background = Color.Unspecified
        rule.setContent {
            val appearance by settings.appearance.collectAsState()
            MetronomeTheme(darkTheme = appearance.mode == SettingsData.NightMode.On) {
                background = MaterialTheme.colorScheme.background
                AppearanceDialog(appearance, { settings.setAppearance(it) })
            }
        }
        rule.onNodeWithText("Dark appearance").performClick()
        rule.waitForIdle()
        assertEquals(SettingsData.NightMode.On, settings.appearance.value.mode)
        // A luminance below 0.5 means the dark scheme's background is in use, so the stored mode
        // recomposed the theme rather than only being saved.
        assertTrue(background.luminance() < 0.5f)
    }

    /**
     * Shared by the range tests. The dialog is fed the stored limits, its confirm callback writes
     * the pair back as new limits, and its dismiss callback does nothing.
     */
    private fun setRangeDialog(metronome: MetronomeData) = rule.setContent {
        val range by metronome.beatsPerMinuteLimits.collectAsState()
        RangeDialog(range.min, range.max, {}) { min, max ->
            metronome.setBeatsPerMinuteLimits(MetronomeData.BeatsPerMinuteLimits(min, max))
        }
    }

    @Test
    fun rangeIsStoredAndClampsTheTempo() {
        val metronome = MetronomeDataStore(context, scope)
        // Set before the limits change, so confirming 40..200 must pull 250 down to the new
        // maximum, as asserted below.
        metronome.setBeatsPerMinute(250f)
        setRangeDialog(metronome)
        rule.onNodeWithText("Minimum speed").performTextReplacement("40")
        rule.onNodeWithText("Maximum speed").performTextReplacement("200")
        rule.onNodeWithText("Confirm").performClick()
        assertEquals(MetronomeData.BeatsPerMinuteLimits(40f, 200f), metronome.beatsPerMinuteLimits.value)
        assertEquals(200f, metronome.beatsPerMinute.value)
        // limits off the step's grid: the tempo stays on the grid within them
        metronome.setBeatsPerMinuteStep(5f)
        metronome.setBeatsPerMinuteLimits(MetronomeData.BeatsPerMinuteLimits(62f, 118f))
        metronome.setBeatsPerMinute(200f)
        // Worked example: with step 5 and limits 62..118, a request of 200 lands on 115, the
        // highest multiple of 5 not above 118. A request of 10 lands on 65, the lowest multiple of
        // 5 not below 62.
        assertEquals(115f, metronome.beatsPerMinute.value)
        metronome.setBeatsPerMinute(10f)
        assertEquals(65f, metronome.beatsPerMinute.value)
    }

    @Test
    fun maximumBelowMinimumIsRefused() {
        val metronome = MetronomeDataStore(context, scope)
        setRangeDialog(metronome)
        rule.onNodeWithText("Minimum speed").performTextReplacement("40")
        rule.onNodeWithText("Maximum speed").performTextReplacement("30")
        rule.onNodeWithText("The maximum must be higher than the minimum").assertExists()
        rule.onNodeWithText("Confirm").assertIsNotEnabled()
        // The limits still hold the value this fresh store starts with, so the refused pair was
        // never written.
        assertEquals(MetronomeData.BeatsPerMinuteLimits(20f, 400f), metronome.beatsPerMinuteLimits.value)
    }

    @Test
    fun resetRestoresSettingsDefaults() {
        val settings = SettingsDataStore(context, scope)
        val metronome = MetronomeDataStore(context, scope)
        val sounds = SoundsDataStore(context, scope)
        // Values that differ from the defaults are set first, so each assertion after the reset
        // shows a value that actually changed back.
        settings.setAppearance(SettingsData.Appearance(SettingsData.NightMode.On))
        settings.setScreenAlwaysOn(true)
        metronome.setBeatsPerMinuteStep(5f)
        rule.setContent {
            // The reset callback chains the three store resets in the order the dialog would run
            // them. Only the settings and the metronome step are asserted afterwards.
            ResetDialog(
                onReset = { settings.reset(); metronome.resetOnlySettings(); sounds.resetActiveSoundBankToDefault() },
                navigateUp = {}
            )
        }
        rule.onNodeWithText("Yes").performClick()
        assertEquals(SettingsData.Appearance(), settings.appearance.value)
        assertEquals(false, settings.screenAlwaysOn.value)
        assertEquals(1f, metronome.beatsPerMinuteStep.value)
    }
}
