/*
 * Drives the main screen on real stores with a PlayerDataTest that does not play, and tests
 * SpeedWheel on its own. showScreen shares metronomeData with the assertions while creating fresh
 * UI, settings and scenes stores on the same scope. Changes made by clicks are therefore read
 * straight back from the store. The wheel test swaps the onChangeSteps lambda through snapshot
 * state between two drags to check that a drag calls the callback of the latest composition.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.SettingsDataStore
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.ui.notes.SpeedWheel
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlin.math.cos
import kotlin.math.sin

/** The main screen on the real stores, with a player that does not play. */
@RunWith(AndroidJUnit4::class)
class MetronomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * With a SupervisorJob, one failing store coroutine does not cancel the others running on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val metronomeData = MetronomeDataStore(context, scope)

    private fun showScreen() = compose.setContent {
        MetronomeTheme {
            MetronomeScreen(
                metronomeData, PlayerDataTest(), UIDataStore(context, scope),
                SettingsDataStore(context, scope), ScenesDataStore(context, scope)
            )
        }
    }

    @Test
    fun showsTheTopBarAndTheDefaultWidgets() {
        showScreen()
        compose.onNodeWithText(context.getString(R.string.app_name)).assertIsDisplayed()
        // scene (none active), speed, rhythm and the add-effect button; the tick widget shows play
        listOf(R.string.scene, R.string.speed, R.string.rhythm, R.string.add_effect).forEach {
            // Widgets can lie below the fold, so each label is scrolled into view in the single
            // scrollable node before it is checked.
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(context.getString(it)))
            compose.onNodeWithText(context.getString(it)).assertIsDisplayed()
        }
    }

    @Test
    fun plusAndMinusOnTheSpeedWheelChangeTheBpmByOneStepWithinTheLimits() {
        // The step is set before the speed. From 120 at step 5, one plus gives 125, and two minus
        // clicks give 125 - 10 = 115.
        metronomeData.setBeatsPerMinuteStep(5f)
        metronomeData.setBeatsPerMinute(120f)
        showScreen()
        compose.onNodeWithText("+").performClick()
        // runOnIdle waits until the click has reached the store before its value is read.
        compose.runOnIdle { assertEquals(125f, metronomeData.beatsPerMinute.value) }
        compose.onNodeWithText("-").performClick()
        compose.onNodeWithText("-").performClick()
        compose.runOnIdle { assertEquals(115f, metronomeData.beatsPerMinute.value) }

        // Checks the upper limit: at max, a plus click leaves the speed at max.
        val max = metronomeData.beatsPerMinuteLimits.value.max
        metronomeData.setBeatsPerMinute(max)
        compose.onNodeWithText("+").performClick()
        compose.runOnIdle { assertEquals(max, metronomeData.beatsPerMinute.value) }
    }

    @Test
    fun aDragOnTheSpeedWheelCallsTheLatestStepCallback() {
        val earlier = mutableListOf<Int>()
        val latest = mutableListOf<Int>()
        // Because this is snapshot state, flipping it recomposes SpeedWheel with the other list's
        // lambda.
        val useLatest = mutableStateOf(false)
        compose.setContent {
            MetronomeTheme {
                val steps = if (useLatest.value) latest else earlier
                // At 300 dp the wheel is 150 dp from center to edge, so the 130 dp drag radius
                // below stays on the wheel.
                SpeedWheel("100", 20f, 400f, Modifier.size(300.dp), onChangeSteps = { steps.add(it) })
            }
        }
        // clockwise along the ring, a quarter turn
        val dragAlongTheRing = {
            compose.onRoot().performTouchInput {
                val r = 130.dp.toPx()
                // The drag starts at angle 0, right of center. Sixteen moves of 0.1 rad end at 1.6
                // rad, close to pi/2. Screen y grows downward, so a rising angle moves clockwise.
                down(center + Offset(r, 0f))
                (1..16).forEach { i -> moveTo(center + Offset(r * cos(i * 0.1f), r * sin(i * 0.1f))) }
                up()
            }
        }
        dragAlongTheRing()
        compose.runOnIdle {
            // A clockwise drag must produce a positive total of steps.
            assertTrue(earlier.sum() > 0)
            earlier.clear()
            // The list is cleared and the lambda switched on the UI thread, so the next drag
            // happens against the recomposed wheel.
            useLatest.value = true
        }
        dragAlongTheRing()
        compose.runOnIdle {
            // After recomposition, the old lambda must receive nothing.
            assertEquals(emptyList<Int>(), earlier)
            assertTrue(latest.sum() > 0)
        }
    }
}
