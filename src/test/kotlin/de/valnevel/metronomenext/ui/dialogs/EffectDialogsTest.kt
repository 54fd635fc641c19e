/*
 * Drives the effect, tempo and beat-note dialogs of the main screen through Compose UI tests and
 * checks what reaches MetronomeDataStore. showScreen hosts the app's main navigation graph with
 * real stores. A LaunchedEffect copies every change of the store's mixer effects into the UI
 * store, so effect widgets appear and disappear with their effects. Dialogs open either by tapping
 * widgets found by scrolling the main list, or by navigating straight to a route through the
 * captured NavHostController. Tests put state into the store before showScreen and read the store
 * back after waitForIdle.
 */
package de.valnevel.metronomenext.ui.dialogs

import android.content.Context
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.SettingsDataStore
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.ui.navigation.MetronomeRoute
import de.valnevel.metronomenext.ui.navigation.ModifySpeedEffectDialogRoute
import de.valnevel.metronomenext.ui.navigation.RandomMuteDialogRoute
import de.valnevel.metronomenext.ui.navigation.SpeedWheelSensitivityDialogRoute
import de.valnevel.metronomenext.ui.navigation.TapInEffectDialogRoute
import de.valnevel.metronomenext.ui.navigation.mainGraph
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The effect and speed dialogs on the main screen with the real stores, through the app's main
 * navigation graph; as in MainActivity, the widget list follows the store's effects.
 */
@RunWith(AndroidJUnit4::class)
class EffectDialogsTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The stores are built with the test instance on a scope outside the composition, so tests can
     * fill and read them directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val metronomeData = MetronomeDataStore(context, scope)
    private val uiData = UIDataStore(context, scope)
    /**
     * Assigned during composition; open works only after showScreen has composed.
     */
    private lateinit var controller: NavHostController

    private fun showScreen() = compose.setContent {
        // Keyed on Unit, so one collector runs for the whole composition and pushes each effect
        // list into the UI store.
        LaunchedEffect(Unit) { metronomeData.mixerEffects.collect { uiData.setMixerEffects(it) } }
        MetronomeTheme {
            // Captured from the composition so that tests can navigate and inspect the back stack.
            controller = rememberNavController()
            NavHost(controller, startDestination = MetronomeRoute) {
                mainGraph(
                    controller, metronomeData, PlayerDataTest(), uiData, SettingsDataStore(context, scope),
                    ScenesDataStore(context, scope)
                )
            }
        }
    }

    /**
     * navigate must run on the UI thread.
     */
    private fun open(route: Any) = compose.runOnUiThread { controller.navigate(route) }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Scrolls the single scrollable container until the text is composed; only then can
        // onNodeWithText find it, and it must match exactly one node.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** The menu button of the widget that shows text: an unlabeled button in it or beside its title. */
    private fun openMenuOf(text: String) {
        scrollTo(text)
        // A button role with neither text nor content description, which is how the menu button is
        // told apart from labelled buttons.
        val unlabeledButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher("unlabeled") {
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            }
        // The title node either is the text or contains it.
        val title = hasText(text) or hasAnyDescendant(hasText(text))
        // The button lies inside the widget showing the text or beside its title; more than one
        // match makes the click fail.
        compose.onNode(unlabeledButton and (hasAnyAncestor(hasText(text)) or hasAnySibling(title)))
            .performClick()
    }

    private fun text(text: String) = compose.onNodeWithText(text)
    private fun confirm() = text("Confirm").performClick()
    /**
     * Fails unless the store holds exactly one effect, and that effect is of type T.
     */
    private inline fun <reified T> onlyEffect() = metronomeData.mixerEffects.value.effects.single() as T

    @Test
    fun deletingAnEffectWidgetRemovesItsEffect() {
        // NO_KEY, so the store assigns the key; the widget text below is derived from the 4
        // cycles.
        metronomeData.addEffect(StopPlaybackEffect(4L, true, MixerEffect.NO_KEY))
        showScreen()
        openMenuOf("Stop playback after 4 cycles")
        text("Delete").performClick()
        compose.waitForIdle()
        // Deleting from the widget menu empties the store, and the synced widget disappears with
        // it.
        assertEquals(0, metronomeData.mixerEffects.value.size)
        text("Stop playback after 4 cycles").assertDoesNotExist()
    }

    @Test
    fun randomMuteWidgetEditsItsEffectUnderTheSameKey() {
        // addEffect returns the stored effect, so the key it was given is known.
        val key = metronomeData.addEffect(RandomMuteEffect(key = MixerEffect.NO_KEY)).key
        showScreen()
        // A default RandomMuteEffect shows 50%; tapping its widget opens the dialog.
        scrollTo("Probability to be muted: 50%").performClick()
        text("Mute probability in percent").performTextReplacement("25")
        text("Start at cycle").performTextReplacement("3")
        confirm()
        compose.waitForIdle()
        // 25 percent is stored as 0.25 under the same key, so the edit replaced the effect instead
        // of adding one.
        assertEquals(RandomMuteEffect(0.25f, 2, true, key), onlyEffect<RandomMuteEffect>())
        scrollTo("Start at cycle 3").assertIsDisplayed()
    }

    @Test
    fun randomMuteDialogRefusesAnEmptyProbabilityAndValuesOutOfRange() {
        showScreen()
        // Opened by route with nothing stored, so any stored effect would mean refused input got
        // through.
        open(RandomMuteDialogRoute(RandomMuteEffect(key = MixerEffect.NO_KEY)))
        // Empty, above 100 and below 0 each show their own message and disable Confirm.
        listOf("" to "Not a valid number", "101" to "The value is too high", "-1" to "The value is too low")
            .forEach { (typed, error) ->
                text("Mute probability in percent").performTextReplacement(typed)
                text(error).assertIsDisplayed()
                text("Confirm").assertIsNotEnabled()
            }
        text("Mute probability in percent").performTextReplacement("100")
        // 100 is accepted and worded as always muted.
        text("Notes always muted").assertIsDisplayed()
        // A start cycle of 0 is refused as well.
        text("Start at cycle").performTextReplacement("0")
        text("The value must be greater than zero").assertIsDisplayed()
        text("Confirm").assertIsNotEnabled()
        assertEquals(0, metronomeData.mixerEffects.value.size)
    }

    @Test
    fun modifyBpmFromAddEffectStoresTheRamp() {
        // Global step 5 makes -5 and 60 valid multiples.
        metronomeData.setBeatsPerMinuteStep(5f)
        showScreen()
        scrollTo("Add effect").performClick()
        text("Modify BPM").performClick()
        text("Change by").performTextReplacement("-5")
        text("Every").performTextReplacement("2")
        text("Stop at BPM").performTextReplacement("60")
        // The switch sits below the fields, so it is scrolled into view before the click.
        text("Stop playback at the limit").performScrollTo().performClick()
        confirm()
        compose.waitForIdle()
        val effect = onlyEffect<ModifySpeedEffect>()
        // Every 2, change -5, stop at 60, with both flags true; the key is whatever the store
        // assigned.
        assertEquals(ModifySpeedEffect(2, -5f, 60f, true, true, effect.key), effect)
        scrollTo("Playback stops at the limit").assertIsDisplayed()
    }

    @Test
    fun modifyBpmDialogRefusesValuesOffTheGlobalStepsAndLimits() {
        metronomeData.setBeatsPerMinuteStep(5f)
        showScreen()
        // The effect carries step 5 and limit 400, matching the global step of 5.
        open(ModifySpeedEffectDialogRoute(ModifySpeedEffect(key = MixerEffect.NO_KEY, bpmStep = 5f, limit = 400f)))
        // After each refused value the field is reset to a valid one, so the next check sees only
        // its own error.
        val valid = mapOf("Change by" to "5", "Every" to "1", "Stop at BPM" to "400")
        // 3 and 62 are not multiples of 5, and 405 passes the global limit while 400 does not.
        listOf(
            Triple("Change by", "3", "The value is not a multiple of the BPM step"),
            Triple("Change by", "x", "Not a valid number"),
            Triple("Every", "0", "The value must be greater than zero"),
            Triple("Stop at BPM", "405", "The limit exceeds the global settings"),
            Triple("Stop at BPM", "62", "The value is not a multiple of the BPM step"),
        ).forEach { (field, typed, error) ->
            text(field).performTextReplacement(typed)
            text(error).assertIsDisplayed()
            text("Confirm").assertIsNotEnabled()
            text(field).performTextReplacement(valid.getValue(field))
        }
        // None of the refused values reached the store.
        assertEquals(0, metronomeData.mixerEffects.value.size)
    }

    @Test
    fun stopPlaybackDialogChecksTheTextOfTheEffectNowShown() {
        // A state holder outside the composition lets the effect be swapped after the dialog is
        // first shown.
        val effect = mutableStateOf(StopPlaybackEffect(4L, true, 1L))
        compose.setContent { MetronomeTheme { StopPlaybackEffectDialog(effect.value, {}, {}) } }
        // After the swap the dialog shows 8, and clearing the field is checked against that
        // effect's text.
        compose.runOnUiThread { effect.value = StopPlaybackEffect(8L, true, 2L) }
        text("8").assertIsDisplayed()
        text("Cycles until stop").performTextReplacement("")
        text("Not a valid number").assertIsDisplayed()
        text("Confirm").assertIsNotEnabled()
    }

    @Test
    fun tapInDialogRefusesZeroTapsAndKeepsTheKey() {
        // Starts with start-after-tapping off and 3 taps; the click and the 4 typed below turn it
        // into true and 4 under the same key.
        val effect = metronomeData.addEffect(TapInEffect(false, 3, MixerEffect.NO_KEY)) as TapInEffect
        showScreen()
        open(TapInEffectDialogRoute(effect, 5L))
        text("Start playback after tapping in").performClick()
        text("Play after taps").performTextReplacement("0")
        text("The value must be greater than zero").assertIsDisplayed()
        text("Confirm").assertIsNotEnabled()
        text("Play after taps").performTextReplacement("4")
        confirm()
        compose.waitForIdle()
        assertEquals(TapInEffect(true, 4, effect.key), onlyEffect<TapInEffect>())
    }

    @Test
    fun stopwatchWidgetEditsItsEffect() {
        // Clicking Count beats turns the third flag from false to true; the other flags and the
        // 1000 stay as stored.
        val key = metronomeData.addEffect(StopwatchEffect(true, 1000, false, false, true, MixerEffect.NO_KEY)).key
        showScreen()
        scrollTo("Stopwatch").performClick()
        text("Count beats").performClick()
        confirm()
        compose.waitForIdle()
        assertEquals(StopwatchEffect(true, 1000, true, false, true, key), onlyEffect<StopwatchEffect>())
    }

    @Test
    fun volumeWidgetDialogSetsTheVolume() {
        val key = metronomeData.addEffect(VolumeEffect(1f, true, MixerEffect.NO_KEY)).key
        showScreen()
        // on the title: a tap in the middle would move the widget's own slider
        scrollTo("Volume").performTouchInput { click(Offset(centerX, 24.dp.toPx())) }
        // The dialog's slider is the only SetProgress node inside a dialog, which keeps it apart
        // from the widget's own slider.
        compose.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        confirm()
        compose.waitForIdle()
        assertEquals(VolumeEffect(0.5f, true, key), onlyEffect<VolumeEffect>())
    }

    @Test
    fun bpmDialogStoresATypedValueAndRefusesAnEmptyOne() {
        showScreen()
        // Taps the tempo shown as 100 to open the tempo dialog.
        scrollTo("100").performClick()
        text("Beats per minute").performTextReplacement("")
        text("Not a valid number").assertIsDisplayed()
        text("Confirm").assertIsNotEnabled()
        text("Beats per minute").performTextReplacement("132")
        confirm()
        compose.waitForIdle()
        assertEquals(132f, metronomeData.beatsPerMinute.value)
    }

    @Test
    fun beatNoteDialogStoresTheNoteValue() {
        showScreen()
        // Scrolling to the Speed widget composes the Beat note button, which is then found by its
        // content description.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Speed"))
        compose.onNodeWithContentDescription("Beat note").performClick()
        text("Eighth").performClick()
        compose.waitForIdle()
        // Choosing a note value stores it at once, without Confirm.
        assertEquals(NoteDuration.Eighth, metronomeData.beatDurationType.value)
    }

    @Test
    fun speedWheelSensitivityIsStoredInTheSpeedWidget() {
        showScreen()
        openMenuOf("Speed")
        text("Speed changing sensitivity").performClick()
        // Before any change the dialog reads 3 steps per cm.
        text("3 steps per cm").assertIsDisplayed()
        compose.onNode(hasAnyAncestor(isDialog()) and SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        text("Drag distance for one step in mm: 2").assertIsDisplayed()
        confirm()
        compose.waitForIdle()
        // the widget opens its dialog again with the stored value
        openMenuOf("Speed")
        text("Speed changing sensitivity").performClick()
        compose.runOnIdle {
            // runOnIdle waits for navigation to settle; the reopened route must carry the
            // confirmed 5.
            assertEquals(SpeedWheelSensitivityDialogRoute(2L, 5), controller.currentBackStackEntry!!.toRoute<SpeedWheelSensitivityDialogRoute>())
        }
    }
}
