/*
 * Checks two things. SceneIO turns lists of scenes into JSON text and reads them from a file Uri
 * into a status plus the scenes it could parse. SceneList keeps scene keys unique as scenes are
 * added. Fixtures a and b differ in title, tempo, beat note and key.
 */
package de.valnevel.metronomenext.scenes

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.collections.immutable.persistentListOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class SceneIOTest {
    private val a = Scene("A", NoteDuration.Quarter, 120f,
        MultipleNoteLists(persistentListOf(Note(NoteType.C, 1f, NoteDuration.Eighth, 5L))),
        MixerEffectList(StopPlaybackEffect(2L, true, 3L)), WidgetList(), 11L)
    private val b = a.copy(title = "B", bpm = 90f, noteDuration = NoteDuration.Eighth, key = 12L)

    /**
     * Writes the text to a new temp file and returns its file Uri, as readFromFile expects.
     */
    private fun file(text: String) = Uri.fromFile(File.createTempFile("scenes", ".json").apply { writeText(text) })

    @Test
    fun twoScenesRoundTripThroughAFile() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // serialize writes the text and readFromFile reads it back through a Uri; the status must
        // be Ok with both scenes equal.
        val (status, scenes) = SceneIO.readFromFile(context, file(SceneIO.serialize(listOf(a, b))))
        assertEquals(SceneIO.FileCheck.Ok, status)
        assertEquals(listOf(a, b), scenes)
    }

    @Test
    fun emptyInvalidIncompleteAndMissingFilesAreReported() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // An empty file gives Empty, text that is not JSON gives Invalid, and a scene whose title
        // is a number also gives Invalid.
        assertEquals(SceneIO.FileCheck.Empty, SceneIO.readFromFile(context, file("")).first)
        assertEquals(SceneIO.FileCheck.Invalid, SceneIO.readFromFile(context, file("{no json")).first)
        assertEquals(SceneIO.FileCheck.Invalid, SceneIO.deserialize("[{\"title\": 1}]").first)
        // Drops the closing bracket of a one-scene array and appends a second scene that has only
        // a title.
        val oneBroken = SceneIO.serialize(listOf(a)).dropLast(1) + ",{\"title\":\"C\"}]"
        // The good scene is kept and the status is Incomplete rather than Invalid.
        assertEquals(Pair(SceneIO.FileCheck.Incomplete, listOf(a)), SceneIO.deserialize(oneBroken))
        // A path that cannot be opened gives FailedToLoad.
        assertEquals(SceneIO.FileCheck.FailedToLoad,
            SceneIO.readFromFile(context, Uri.fromFile(File("/nonexistent/scenes.json"))).first)
    }

    @Test
    fun sceneListKeepsKeysUnique() {
        // b with a's key 11 gets a fresh key, while b at index 0 keeps its free key 12, giving [b
        // 12, a 11, b new].
        val list = SceneList(a).addScene(b.copy(key = a.key)).addScene(b, 0)
        assertEquals(3, list.scenes.map { it.key }.toSet().size)
        assertEquals(12L, list[0].key)
        // Both copies of a carry the taken key 11, so each gets its own new key; index 3 is the
        // first of them.
        val added = list.addScenes(listOf(a, a))
        assertEquals(5, added.scenes.map { it.key }.toSet().size)
        assertNotEquals(a.key, added[3].key)
        // modifyScene finds a by key 11 at index 1 and replaces it in place.
        assertEquals(90f, list.modifyScene(a.copy(bpm = 90f))[1].bpm)
        // Deleting key 11 leaves only the two B scenes.
        assertEquals(listOf("B", "B"), list.deleteScene(a.key).scenes.map { it.title })
    }
}
