/*
 * Runs the real MainActivity under AndroidSystem and checks preferences through their visible
 * effects: the window flag, the settings store, the player's metadata and the app locale. The
 * RuleChain makes AndroidSystem the outer rule, so it starts before the activity launches and ends
 * after it. Asynchronous results are asserted on what system.waitFor returns.
 */
package de.valnevel.metronomenext.ui.layouts

import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.AndroidSystem
import de.valnevel.metronomenext.MainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The preferences screen as a user reaches it in MainActivity, with the player service running. */
@RunWith(AndroidJUnit4::class)
class PreferencesTest {
    private val system = AndroidSystem()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    private val activity get() = compose.activity

    private fun openPreferences() {
        compose.onNodeWithContentDescription("settings").performClick()
        compose.waitForIdle()
    }

    /**
     * Infix and binds tighter than !=, so this tests (flags and FLAG_KEEP_SCREEN_ON) != 0.
     */
    private fun keepsScreenOn() =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    @Test
    fun keepScreenOnSetsAndClearsTheWindowFlag() {
        openPreferences()
        compose.onNodeWithText("Keep screen on").performClick()
        // The window flag changes asynchronously, so the test waits for it before checking the
        // stored setting.
        assertTrue(system.waitFor { keepsScreenOn() })
        assertTrue(activity.settingsData.screenAlwaysOn.value)
        compose.onNodeWithText("Keep screen on").performClick()
        assertTrue(system.waitFor { !keepsScreenOn() })
    }

    @Test
    fun aboutShowsTheSampleRateOfTheRunningMixer() {
        // About can show a sample rate only once the player service has published its metadata.
        assertTrue(system.waitFor { activity.playerController.playerMetadata != null })
        openPreferences()
        // About can lie below the visible part of the list, so it is scrolled into view first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("About"))
        compose.onNodeWithText("About").performClick()
        compose.onNodeWithText("Sample rate: 48000 Hz").assertExists()
    }

    @Test
    fun germanFromTheLanguageDialogShowsTheSettingsInGerman() {
        openPreferences()
        compose.onNodeWithText("Language").performClick()
        compose.onNodeWithText("German").performClick()
        // Android 13 and later recreate the activity with the app's locale in its configuration;
        // Robolectric stores the locale but leaves that to the test
        RuntimeEnvironment.setQualifiers("+" + AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Recreating the activity after the qualifier change makes resources resolve to German.
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("Einstellungen").assertIsDisplayed()
        compose.onNodeWithText("Deutsch").assertIsDisplayed()
    }
}
