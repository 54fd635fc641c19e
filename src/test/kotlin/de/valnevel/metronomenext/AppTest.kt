package de.valnevel.metronomenext

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import java.io.File

/** The app from its start: MainActivity through the real application, its component and the player service. */
@RunWith(AndroidJUnit4::class)
class AppTest {
    private val system = AndroidSystem()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    @Test
    fun settingsOpenFromTheMetronomeScreenAndBackReturns() {
        compose.onNodeWithText("Metronome").assertIsDisplayed()
        compose.onNodeWithText("Speed").assertIsDisplayed()
        compose.onNodeWithContentDescription("settings").performClick()
        compose.onNodeWithText("Settings").assertIsDisplayed()
        pressBack()
        compose.onNodeWithText("Speed").assertIsDisplayed()
    }

    @Test
    fun activityAndPlayerServiceShareTheStores() {
        val service = system.service.get()
        val activity = compose.activity
        assertSame(activity.metronomeData, service.metronomeData)
        assertSame(activity.scenesData, service.scenesData)
        assertSame(activity.settingsData, service.settingsData)
        assertSame(activity.soundsData, service.soundsData)
        assertSame(activity.playerControllerExtensions, service.playerControllerExtensions)
    }
}

/** A scene file opened (VIEW) or shared (SEND) from elsewhere lands on the scenes screen with its scenes. */
abstract class SceneFileIntentTest(send: Boolean) {
    private val sceneFile = File.createTempFile("scenes", ".json").apply {
        val rhythm = MultipleNoteLists(persistentListOf(Note()))
        writeText(SceneIO.serialize(listOf(
            Scene("Intro", NoteDuration.Quarter, 90f, rhythm, MixerEffectList(), WidgetList()),
            Scene("Verse", NoteDuration.Eighth, 140f, rhythm, MixerEffectList(), WidgetList()))))
    }
    private val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).apply {
        if (send)
            setAction(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sceneFile))
        else
            setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(sceneFile), "application/json")
    }
    private val system = AndroidSystem()
    protected val compose = mainActivityRule(intent)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(system).around(compose)

    @Test
    fun theScenesAreAddedOnTheScenesScreen() {
        compose.waitUntil(5000) { compose.activity.scenesData.scenes.value.size == 2 }
        assertEquals(listOf("Intro", "Verse"), compose.activity.scenesData.scenes.value.scenes.map { it.title })
        compose.onNodeWithText("Scenes").assertIsDisplayed()
        compose.onNodeWithText("Verse").assertIsDisplayed()
    }
}

@RunWith(AndroidJUnit4::class)
class OpenSceneFileTest : SceneFileIntentTest(send = false) {
    @Test
    fun copyingTheActiveSceneLeavesTheOriginalActive() {
        val scenesData = compose.activity.scenesData
        compose.waitUntil(5000) { scenesData.scenes.value.size == 2 }
        compose.onNodeWithText("Intro").performClick()
        compose.onNode(hasText("Intro") and hasClickAction()).onChildren().filterToOne(hasClickAction()).performClick()
        compose.onNodeWithText("Copy").performClick()
        compose.onNodeWithText("Scene name").performTextReplacement("Intro 2")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        val (intro, copy) = scenesData.scenes.value.scenes
        assertEquals(listOf("Intro", "Intro 2", "Verse"), scenesData.scenes.value.scenes.map { it.title })
        assertEquals(intro, scenesData.activeScene.value)
        assertNotEquals(intro.key, copy.key)
    }

    @Test
    fun aRecreatedActivityDoesNotAddTheScenesAgain() {
        compose.waitUntil(5000) { compose.activity.scenesData.scenes.value.size == 2 }
        compose.activityRule.scenario.recreate()
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Verse").assertIsDisplayed()
        assertEquals(2, compose.activity.scenesData.scenes.value.size)
    }
}

@RunWith(AndroidJUnit4::class)
class SendSceneFileTest : SceneFileIntentTest(send = true)
