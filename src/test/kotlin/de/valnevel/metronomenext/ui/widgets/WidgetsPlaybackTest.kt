/*
 * Exercises metronome screen widgets that need real playback: play and pause, the tick style menu,
 * the stop, volume and speed effects, and tap-in. Mixer output is captured into a temporary WAV
 * through a system property, which is set when the test instance is built and cleared after each
 * test. Helpers scroll the widget list before finding a node. Timing checks poll with
 * system.waitFor against the activity's player controller and metronome data, or read the written
 * WAV bytes.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.AndroidSystem
import de.valnevel.metronomenext.MainActivity
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File
import kotlin.math.abs

/**
 * The metronome screen's widgets whose jobs need the running player, reached as a user does
 * through MainActivity, with the app's real stores, player service and native mixer.
 */
@RunWith(AndroidJUnit4::class)
class WidgetsPlaybackTest {
    /** The audio-device stand-in writes what it plays here; it reads the setting when its stream opens. */
    private val wav = File.createTempFile("widgets", ".wav").also { System.setProperty("metronome.wavOutput", it.path) }
    private val system = AndroidSystem()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule makes system wrap the activity rule, so it is in place before MainActivity
     * starts.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    private val activity get() = compose.activity
    /**
     * Getters re-read on every access, so polling lambdas always see the current value.
     */
    private val isPlaying get() = activity.playerController.isPlaying.value
    private val bpm get() = activity.metronomeData.beatsPerMinute.value

    @After
    fun clearWavSetting() {
        System.clearProperty("metronome.wavOutput")
    }

    private fun text(text: String): SemanticsNodeInteraction {
        // The screen is one scrolling list. Scrolling to the node first ensures it is composed and
        // on screen for the find and click that follow.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** The visual-ticks widget (the second one) showing play or pause, scrolled fully below the top bar. */
    private fun playButton(description: String): SemanticsNodeInteraction {
        // Index 1 of the list is the visual ticks widget. Scrolling to it puts the widget fully
        // below the top bar, where its button can be clicked.
        compose.onNode(hasScrollAction()).performScrollToIndex(1)
        return compose.onNodeWithContentDescription(description)
    }

    /** The switch of the effect widget that shows text. */
    private fun switchOf(text: String): SemanticsNodeInteraction {
        text(text)
        // Matches the toggleable node that has the widget's text node among its ancestors.
        return compose.onNode(isToggleable() and hasAnyAncestor(hasText(text)))
    }

    private fun addEffect(name: String) {
        text("Add effect").performClick()
        compose.onNodeWithText(name).performClick()
    }

    private fun confirm() = compose.onNodeWithText("Confirm").performClick()

    @Test
    fun visualTicksWidgetStartsAndStopsPlayback() {
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        playButton("pause").performClick()
        assertTrue(system.waitFor { !isPlaying })
    }

    @Test
    fun visualTicksMenuStoresTheTickBarStyle() {
        playButton("play")
        // The menu button carries neither text nor a content description, so it is matched as a
        // Button role with no labels inside the play widget.
        val unlabeledButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and
            SemanticsMatcher("unlabeled") {
                SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
            }
        compose.onNode(unlabeledButton and hasAnyAncestor(hasContentDescription("play"))).performClick()
        compose.onNodeWithText("Tick visualization").performClick()
        compose.onNodeWithText("Bounce").performClick()
        compose.waitForIdle()
        assertEquals(TickBarStyle.Bounce, activity.uiData.mainTickBarStyle.value)
        val widget = activity.uiData.widgets.value.widgets.filterIsInstance<WidgetVisualTicks>().single()
        assertEquals(TickBarStyle.Bounce, widget.tickBarStyleState.value)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // A fresh UIDataStore reads what was persisted, so this shows the style was written to
        // storage and not only held in memory.
        assertTrue(system.waitFor { UIDataStore(activity.applicationContext, scope).mainTickBarStyle.value == TickBarStyle.Bounce })
    }

    @Test
    fun aStopEffectOfTwoCyclesCountsDownInItsWidgetAndStopsPlayback() {
        // A slow tempo keeps cycles long, giving the poll time to see the count at 1 before
        // playback stops.
        activity.metronomeData.setBeatsPerMinute(60f)
        addEffect("Stop playback")
        compose.onNodeWithText("Cycles until stop").performTextReplacement("2")
        confirm()
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        val widget = text("Stop playback after 2 cycles")
        // the badge in the widget's title tells the cycles left, only while playing
        val states = activity.playerController.mixerEffectStates
        // singleOrNull yields null unless exactly one effect state exists, so the poll keeps
        // waiting until there is one.
        assertTrue(system.waitFor { states.value.values.singleOrNull()?.stopInCycles == 1L })
        widget.assert(hasText("1"))
        assertTrue(system.waitFor { !isPlaying })
        // Once playback has stopped, the badge no longer shows.
        widget.assert(!hasText("1"))
    }

    @Test
    fun aStopWidgetSwitchedOffLetsPlaybackRunOnAndSwitchedOnStopsIt() {
        activity.metronomeData.setBeatsPerMinute(240f)
        // The effect is added straight to the metronome data rather than through the dialog, and
        // then switched off before play.
        activity.metronomeData.addEffect(StopPlaybackEffect(1L, true, MixerEffect.NO_KEY))
        switchOf("Stop playback after 1 cycles").performClick()
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        // A waitFor that stays false for 1000 ms shows playback kept running for a full second
        // despite the one-cycle stop effect.
        assertFalse(system.waitFor(1000) { !isPlaying })
        switchOf("Stop playback after 1 cycles").performClick()
        assertTrue(system.waitFor(1000) { !isPlaying })
    }

    @Test
    fun volumeWidgetSliderAndSwitchSetTheMixerVolume() {
        activity.metronomeData.setBeatsPerMinute(240f)
        addEffect("Volume")
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        // the peak of each second of playing, leaving out its first 0.3 s, where a change takes effect
        val peaks = mutableListOf<Int>()
        // Each call waits one real second with a condition that never holds, then takes the peak
        // of the bytes written meanwhile. It skips the first 48000 × 2 × 3 / 10 = 28800 bytes,
        // which is 0.3 s of 16 bit mono at 48 kHz.
        val playASecond = {
            val from = wav.length()
            system.waitFor(1000) { false }
            peaks.add(peak(wav, from + 48000 * 2 * 3 / 10, wav.length()))
        }
        playASecond()
        text("Volume")
        // SetProgress 0.25 moves the slider to a quarter, and the peaks are expected to scale by
        // the same 0.25.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.25f) }
        playASecond()
        // Switching the effect off must bring back the full volume, a peak ratio of 1.
        switchOf("Volume").performClick()
        playASecond()
        playButton("pause").performClick()
        // A 2% tolerance on each ratio of peaks against the first second at full volume.
        assertEquals(0.25, peaks[1].toDouble() / peaks[0], 0.02)
        assertEquals(1.0, peaks[2].toDouble() / peaks[0], 0.02)
    }

    @Test
    fun modifySpeedEffectRaisesTheBpmEveryNCycles() {
        activity.metronomeData.setBeatsPerMinute(240f)
        addEffect("Modify BPM")
        compose.onNodeWithText("Change by").performTextReplacement("10")
        compose.onNodeWithText("Every").performTextReplacement("2")
        confirm()
        playButton("play").performClick()
        // every tempo seen while playing is the start raised by 10 for each 2 cycles completed (the
        // mixer reports a new tempo just before the first note of its cycle)
        val seen = mutableSetOf<Pair<Long, Float>>()
        // A cycle below zero means no note has played yet, and such readings are skipped.
        val current = activity.playerControllerExtensions.currentlyPlayingNote
        assertTrue(system.waitFor {
            val cycle = current.value.noteLineCycle
            if (cycle >= 0) seen.add(cycle to bpm)
            // Polling ends once the tempo has been raised three times, from 240 to 270.
            bpm >= 270f
        })
        // Uses integer division. Worked: in cycle 5 the expected tempo is 240 + 10 × (5 / 2) =
        // 260. Allowing raised(cycle + 1) also accepts the new tempo that is reported just before
        // its cycle's first note.
        val raised = { cycle: Long -> 240f + 10f * (cycle / 2) }
        seen.forEach { (cycle, bpm) -> assertTrue("$bpm in cycle $cycle", bpm == raised(cycle) || bpm == raised(cycle + 1)) }
        playButton("pause").performClick()
        assertTrue(system.waitFor { !isPlaying })
    }

    @Test
    fun modifySpeedStopsAtItsLimitAndStopsPlaybackThere() {
        activity.metronomeData.setBeatsPerMinute(120f)
        // The effect is added directly. The comment below traces the tempos it should step through
        // before playback stops.
        activity.metronomeData.addEffect(ModifySpeedEffect(1, 25f, 180f, true, true, MixerEffect.NO_KEY))
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        assertTrue(system.waitFor { !isPlaying })
        // 120, 145, 170, then the limit instead of 195
        assertEquals(180f, bpm)
    }

    /** Taps the speed wheel's "Tap in" area at the given times in ms from now, in real time. */
    private fun tapInAt(vararg millis: Long) {
        val tapIn = text("Tap in")
        val start = System.nanoTime()
        // Each sleep targets an absolute offset from start, so late clicks do not push back the
        // taps after them. coerceAtLeast(0) skips the sleep when a tap is already due.
        millis.forEach { t ->
            Thread.sleep(((start + t * 1_000_000L - System.nanoTime()) / 1_000_000L).coerceAtLeast(0))
            tapIn.performClick()
        }
        compose.waitForIdle()
    }

    @Test
    fun tappingInAtASteadyRateWhilePlayingSetsTheBpm() {
        playButton("play").performClick()
        assertTrue(system.waitFor { isPlaying })
        tapInAt(0, 400, 800, 1200, 1600, 2000)
        // Taps 400 ms apart give 60000 / 400 = 150 bpm, with 6 bpm of tolerance for scheduling
        // jitter.
        assertEquals(150f, bpm, 6f)
        assertTrue(isPlaying)
    }

    @Test
    fun tapInIgnoresTooFastTapsAndStartsOverAfterALongPause() {
        // slowest 60 bpm: taps more than 1 s apart start a new sequence; fastest 400 bpm: taps
        // less than 150 ms apart are ignored
        activity.metronomeData.setBeatsPerMinuteLimits(MetronomeData.BeatsPerMinuteLimits(60f, 400f))
        // The tap at 510 ms comes only 10 ms after the one at 500 ms and is ignored. The remaining
        // 500 ms intervals give 60000 / 500 = 120 bpm.
        tapInAt(0, 500, 510, 1000, 1500)
        assertEquals(120f, bpm, 6f)
        // Offsets restart from this call, so the first tap comes about 1.5 s after the last
        // earlier one and starts a new sequence. Its 600 ms intervals give 100 bpm.
        tapInAt(1500, 2100, 2700, 3300)
        assertEquals(100f, bpm, 6f)
    }

    /** The highest absolute sample of the 16 bit mono WAV between the byte offsets. */
    private fun peak(file: File, from: Long, to: Long): Int {
        val bytes = file.readBytes()
        var peak = 0
        // from is rounded down to an even offset to stay on sample boundaries, and the bound stops
        // one byte early so i + 1 is in range. The low byte is masked to stay unsigned, while the
        // high byte keeps its sign through shl, so negative samples come out negative before abs.
        for (i in from.toInt() / 2 * 2 until minOf(to.toInt(), bytes.size) - 1 step 2)
            peak = maxOf(peak, abs((bytes[i].toInt() and 0xFF) or (bytes[i + 1].toInt() shl 8)))
        return peak
    }
}
