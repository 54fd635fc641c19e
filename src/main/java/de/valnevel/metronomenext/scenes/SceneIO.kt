/*
 * Converts lists of scenes to and from JSON text and reads them from a content URI. readFromFile
 * loads the text and hands it to deserialize, which returns a FileCheck together with whatever
 * scenes could be decoded. toastPotentialFileCheckError turns a FileCheck into a message for the
 * user.
 */
package de.valnevel.metronomenext.scenes

import android.content.Context
import android.net.Uri
import android.widget.Toast
import de.valnevel.metronomenext.R
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray

/** Scene files: a JSON list of scenes. */
object SceneIO {
    /** Result of reading scenes: Ok, or why (some of) the scenes could not be read. */
    enum class FileCheck { Ok, Empty, Invalid, Incomplete, FailedToLoad }

    /**
     * Unknown keys are skipped, so a file carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun serialize(scenes: List<Scene>): String =
        json.encodeToString(ListSerializer(Scene.serializer()), scenes)

    /**
     * Reads every scene of the list that is readable. Incomplete if some entries are not,
     * Invalid if the text is no list of scenes at all, Empty if it holds nothing.
     */
    fun deserialize(text: String): Pair<FileCheck, List<Scene>> {
        if (text.isBlank())
            return Pair(FileCheck.Empty, listOf())
        // A text that fails to parse, or parses to something other than an array, such as an
        // object, gives Invalid.
        val entries = try {
            json.parseToJsonElement(text) as? JsonArray
        } catch (e: IllegalArgumentException) {
            null
        } ?: return Pair(FileCheck.Invalid, listOf())
        // Each entry is decoded on its own, so one bad entry drops only itself.
        val scenes = entries.mapNotNull {
            try {
                json.decodeFromJsonElement(Scene.serializer(), it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        // Examples: "[]" gives Empty; three entries of which none decode give Invalid; three of
        // which two decode give Incomplete with those two scenes.
        val status = when {
            entries.isEmpty() -> FileCheck.Empty
            scenes.isEmpty() -> FileCheck.Invalid
            scenes.size < entries.size -> FileCheck.Incomplete
            else -> FileCheck.Ok
        }
        return Pair(status, scenes)
    }

    fun readFromFile(context: Context, uri: Uri): Pair<FileCheck, List<Scene>> {
        // A null stream, or any exception while opening or reading, gives FailedToLoad.
        val text = try {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        } catch (e: Exception) {
            null
        } ?: return Pair(FileCheck.FailedToLoad, listOf())
        return deserialize(text)
    }

    /** Shows a toast telling what is wrong with the file, nothing if check is Ok. */
    fun toastPotentialFileCheckError(check: FileCheck, context: Context, uri: Uri) {
        val res = context.resources
        val message = when (check) {
            FileCheck.Ok -> return
            FileCheck.Empty -> res.getString(R.string.file_empty)
            FileCheck.Invalid -> res.getString(R.string.file_invalid)
            FileCheck.FailedToLoad -> res.getString(R.string.failed_to_load)
            // Reads the file a second time to count the readable scenes; n picks the plural form
            // and also fills in the number.
            FileCheck.Incomplete -> readFromFile(context, uri).second.size.let { n ->
                res.getQuantityString(R.plurals.file_incomplete, n, n)
            }
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
