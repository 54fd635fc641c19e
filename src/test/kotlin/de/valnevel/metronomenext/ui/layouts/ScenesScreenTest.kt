/*
 * Tests the scenes screen and SceneNameDialog with a real ScenesViewModel over real stores. The
 * dialog field stands in for navigation: onEditScene and saveCurrentSettingsAs open the dialog,
 * and onSetScene stores results the way the main graph does. Export and import go through
 * registryOwner, whose launches return pickedFile at once, so a test sets pickedFile before
 * opening the menu. Written files are read back with SceneIO. The bar buttons and the overflow
 * menu are found by position and matchers rather than by label.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialog
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialogOption
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.viewmodels.ScenesViewModel
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream

/**
 * The scenes screen and the scene name dialog on the real stores and the real view model, with
 * the dialog's results stored as the main graph stores them. The document pickers of export and
 * import are answered by a result registry with a prepared uri.
 */
@RunWith(AndroidJUnit4::class)
class ScenesScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every store and the view model share one scope, so the scene actions and the assertions see
     * the same data.
     */
    private val metronome = MetronomeDataStore(context, scope)
    private val scenes = ScenesDataStore(context, scope)
    private val ui = UIDataStore(context, scope)
    private val viewModel = ScenesViewModel(scenes, metronome, ui, scope)

    /**
     * The two rhythms and effectsA differ, so the store's values after an activation show which
     * scene was applied.
     */
    private val rhythmA = MultipleNoteLists(persistentListOf(Note(NoteType.C, 1f, NoteDuration.Quarter, 1L)))
    private val rhythmB = MultipleNoteLists(persistentListOf(Note(NoteType.HiHat, 0.5f, NoteDuration.Eighth, 2L)))
    private val effectsA = MixerEffectList(StopPlaybackEffect(4L, true, 3L))

    /** The open scene name dialog: its scene and option, as the graph's route carries them. */
    private val dialog = mutableStateOf<Pair<Scene, SceneNameDialogOption>?>(null)
    /** The uri every document picker answers with. */
    private var pickedFile: Uri? = null

    /**
     * Supplied through LocalActivityResultRegistryOwner, so the screen's launchers register with
     * this registry instead of the activity's.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Every launch is answered synchronously with pickedFile, whatever the contract. The
            // unchecked cast holds while the launched contracts produce a Uri.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I,
                                         options: ActivityOptionsCompat?) {
                @Suppress("UNCHECKED_CAST")
                dispatchResult(requestCode, pickedFile as O)
            }
        }
    }

    private fun showScreen() = compose.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            MetronomeTheme {
                ScenesScreen(viewModel, PlayerDataTest(),
                    onEditScene = { dialog.value = Pair(it, SceneNameDialogOption.Edit) })
                dialog.value?.let { (scene, option) ->
                    SceneNameDialog(
                        onSetScene = { newScene ->
                            // the main graph's bodies: Save sets the new scene active, Edit
                            // updates the active scene only if it is the one renamed
                            if (option == SceneNameDialogOption.Save) {
                                // addScene returns the stored scene, and that returned scene is
                                // the one made active.
                                scenes.setActiveScene(scenes.addScene(newScene))
                            } else {
                                // Edit replaces the stored scene. Only if the active scene has the
                                // same key is it swapped for the edited one, so renaming an
                                // inactive scene leaves the active one alone.
                                val edited = scenes.modifyScene(newScene)
                                if (scenes.activeScene.value?.key == edited.key)
                                    scenes.setActiveScene(edited)
                            }
                            dialog.value = null
                        },
                        onClose = { dialog.value = null },
                        initialScene = scene,
                        sceneNameDialogOption = option
                    )
                }
            }
        }
    }

    /** Saves the current settings under the name, as the scene widget's "+" does. */
    private fun saveCurrentSettingsAs(name: String) {
        // The dialog is opened on the UI thread with the current store values and an empty title,
        // which the next line replaces.
        compose.runOnIdle {
            dialog.value = Pair(Scene("", metronome.beatDurationType.value, metronome.beatsPerMinute.value,
                metronome.rhythm.value, metronome.mixerEffects.value, ui.widgets.value), SceneNameDialogOption.Save)
        }
        compose.onNodeWithText("Scene name").performTextReplacement(name)
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
    }

    private fun storeScenesAAndB() {
        // Both scenes use Quarter beats; they differ in speed (100 and 140), rhythm and effects.
        scenes.addScene(Scene("A", NoteDuration.Quarter, 100f, rhythmA, effectsA, ui.widgets.value))
        scenes.addScene(Scene("B", NoteDuration.Quarter, 140f, rhythmB, MixerEffectList(), ui.widgets.value))
    }

    private fun titles() = scenes.scenes.value.scenes.map { it.title }

    /** Button of the bar below the list: 0 tick style, 1 previous, 2 next scene. */
    private fun controlButton(index: Int): SemanticsNodeInteraction {
        // These buttons are found by position: the three clickable nodes lowest on screen, ordered
        // left to right. Index 1 is therefore the middle button.
        val nodes = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val bar = nodes.sortedByDescending { it.boundsInRoot.top }.take(3).sortedBy { it.boundsInRoot.left }
        // Matches on the semantics id, so the interaction targets exactly the chosen node.
        return compose.onNode(SemanticsMatcher("node ${bar[index].id}") { it.id == bar[index].id })
    }

    /** Entry of the overflow menu: 0 delete, 1 share, 2 export, 3 import, 4 compact/detailed view. */
    private fun menuItem(index: Int) {
        // Opens the overflow menu, then picks an entry by index among the clickable nodes inside
        // the popup.
        compose.onNode(hasContentDescription("") and hasClickAction()).performClick()
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(isPopup()))[index].performClick()
        compose.waitForIdle()
    }

    /** Opens the options of the scene's row and picks the entry. */
    private fun sceneOption(title: String, option: String) {
        // The row is the clickable node carrying the title; its only clickable child is the
        // options button.
        compose.onNode(hasText(title) and hasClickAction()).onChildren().filterToOne(hasClickAction()).performClick()
        compose.onNodeWithText(option).performClick()
        compose.waitForIdle()
    }

    @Test
    fun scenesSavedThroughTheDialogComeBackWhenActivated() {
        metronome.setBeatsPerMinute(100f)
        metronome.setRhythm(rhythmA)
        metronome.setMixerEffects(effectsA)
        showScreen()
        saveCurrentSettingsAs("A")
        metronome.setBeatsPerMinute(140f)
        metronome.setRhythm(rhythmB)
        metronome.setMixerEffects(MixerEffectList())
        saveCurrentSettingsAs("B")
        // Titles follow save order, and the second save made B active.
        assertEquals(listOf("A", "B"), titles())
        assertEquals("B", scenes.activeScene.value?.title)

        // Clicking a row activates that scene and loads its speed, rhythm and effects into the
        // metronome store.
        compose.onNodeWithText("A").performClick()
        compose.waitForIdle()
        assertEquals("A", scenes.activeScene.value?.title)
        assertEquals(100f, metronome.beatsPerMinute.value)
        assertEquals(rhythmA, metronome.rhythm.value)
        assertEquals(effectsA, metronome.mixerEffects.value)
    }

    @Test
    fun nextAndPreviousStepBetweenScenes() {
        storeScenesAAndB()
        showScreen()
        compose.onNodeWithText("A").performClick()
        compose.waitForIdle()
        // On the first scene the previous button is disabled.
        controlButton(1).assertIsNotEnabled()
        controlButton(2).performClick()
        compose.waitForIdle()
        assertEquals("B", scenes.activeScene.value?.title)
        assertEquals(rhythmB, metronome.rhythm.value)
        // On the last scene the next button is disabled.
        controlButton(2).assertIsNotEnabled()
        controlButton(1).performClick()
        compose.waitForIdle()
        assertEquals("A", scenes.activeScene.value?.title)
        assertEquals(100f, metronome.beatsPerMinute.value)
    }

    @Test
    fun renameTheActiveSceneAndUndoADeletion() {
        storeScenesAAndB()
        showScreen()
        compose.onNodeWithText("A").performClick()
        sceneOption("A", "Edit")
        compose.onNodeWithText("Scene name").performTextReplacement("Intro")
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
        // The rename keeps the scene's position, and the active scene follows because it was the
        // edited one.
        assertEquals(listOf("Intro", "B"), titles())
        assertEquals("Intro", scenes.activeScene.value?.title)

        // Deleting B leaves only the renamed scene. Undo from the snackbar puts B back at the end.
        sceneOption("B", "Delete")
        assertEquals(listOf("Intro"), titles())
        compose.onNodeWithText("1 item deleted").assertExists()
        compose.onNodeWithText("Undo").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Intro", "B"), titles())
    }

    /**
     * A document the export writes into the file. Robolectric's descriptor of a file uri fails on
     * close without java.io opened to it, so the document is a content uri with a file stream.
     */
    private fun exportDocument(file: File): Uri {
        // Any content uri works here, because the shadow resolver answers it.
        val uri = Uri.parse("content://scenes.test/" + file.name)
        // Writes the export opens on this uri go straight into the file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        return uri
    }

    /** Reads the file once the write on the application scope has landed. */
    private fun readWhenWritten(file: File, numScenes: Int): Pair<SceneIO.FileCheck, List<Scene>> {
        // Makes up to 100 reads, 50 ms apart (about five seconds), and returns the first read with
        // the expected count. Otherwise it returns one final read for the assertions to judge.
        repeat(100) {
            SceneIO.readFromFile(context, Uri.fromFile(file)).let { if (it.second.size == numScenes) return it }
            Thread.sleep(50)
        }
        return SceneIO.readFromFile(context, Uri.fromFile(file))
    }

    @Test
    fun exportedScenesAreImportedAgain() {
        storeScenesAAndB()
        val stored = scenes.scenes.value.scenes
        val file = File.createTempFile("scenes", ".json")
        showScreen()
        // Set before the menu click, because the registry answers the picker synchronously.
        pickedFile = exportDocument(file)
        menuItem(2)
        val (status, exported) = readWhenWritten(file, 2)
        assertEquals(SceneIO.FileCheck.Ok, status)
        // Compared in serialized form, so keys and all scene fields must match.
        assertEquals(SceneIO.serialize(stored), SceneIO.serialize(exported))

        // Import reads the same file back through a file uri.
        pickedFile = Uri.fromFile(file)
        menuItem(3)
        assertEquals("Loaded 2 scenes", ShadowToast.getTextOfLatestToast())
        // Import appends copies rather than replacing the stored scenes.
        assertEquals(listOf("A", "B", "A", "B"), titles())
        // Four distinct keys show that the imported copies received new keys.
        assertEquals(4, scenes.scenes.value.scenes.map { it.key }.toSet().size)
    }

    @Test
    fun onlyTheSelectionIsExportedAndAnEmptyFileIsReported() {
        storeScenesAAndB()
        val file = File.createTempFile("scenes", ".json")
        showScreen()
        // a long press selects B
        compose.onNodeWithText("B").performTouchInput { longClick() }
        pickedFile = exportDocument(file)
        menuItem(2)
        // Only the selected scene B is written.
        assertEquals(listOf("B"), readWhenWritten(file, 1).second.map { it.title })

        // A file emptied before import makes the import report an empty file and leave the stored
        // scenes unchanged.
        file.writeText("")
        pickedFile = Uri.fromFile(file)
        menuItem(3)
        assertEquals("The file is empty.", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("A", "B"), titles())
    }

    @Test
    fun shareSendsTheScenesThroughTheFileProvider() {
        storeScenesAAndB()
        showScreen()
        menuItem(1)
        // Sharing starts a chooser. The actual send intent travels in its EXTRA_INTENT.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Sharing 2 items", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // Masks out the read-permission bit, so other flags on the send intent do not matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The stream is a uri of the app's file provider rather than a file uri.
        assertEquals("de.valnevel.metronomenext.fileprovider", uri.authority)
        // the provider's cache-path hands out this file
        val shared = SceneIO.readFromFile(context, Uri.fromFile(File(context.cacheDir, uri.lastPathSegment!!)))
        // The shared file must serialize the same as the stored scenes.
        assertEquals(SceneIO.serialize(scenes.scenes.value.scenes), SceneIO.serialize(shared.second))
    }
}
