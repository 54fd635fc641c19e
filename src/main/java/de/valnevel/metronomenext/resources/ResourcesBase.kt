/*
 * Keeps a group of settings in memory as state flows, backed by one JSON object file. Values are
 * decoded once from the file read at construction. Each set updates its flow and sends a write
 * request. A single IO coroutine on the given scope answers each request by writing every
 * registered preference to a temporary file, which is then renamed over the real one.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/**
 * Base of the stores: named values (preferences) kept in one JSON file in the app's files folder.
 * The file is read when the store is built, so every value is readable at once; a value set is
 * visible at once and written to the file in the background on scope.
 */
abstract class ResourcesBase(fileName: String, context: Context, scope: CoroutineScope) {
    private val file = File(context.filesDir, fileName)
    private val json = Json { ignoreUnknownKeys = true }
    private val stored: Map<String, JsonElement> = try {
        json.parseToJsonElement(file.readText()) as? JsonObject ?: mapOf()
    } catch (e: Exception) {
        // no file yet, or an unreadable one: all values start at their defaults
        mapOf()
    }
    private val preferences = mutableListOf<Preference<*>>()
    /**
     * CONFLATED keeps at most one pending request. A burst of sets during a write causes one more
     * write, not one write per set.
     */
    private val writeRequests = Channel<Unit>(Channel.CONFLATED)

    init {
        // One coroutine does all writes, so two writes never overlap on the temporary file.
        scope.launch(Dispatchers.IO) {
            for (request in writeRequests)
                write()
        }
    }

    /** A value stored under key; it starts with the stored value, or defaultValue if none. */
    inner class Preference<T>(
        private val key: String,
        private val defaultValue: T,
        private val serializer: KSerializer<T>
    ) {
        private val value = MutableStateFlow(
            stored[key]?.let {
                // A stored value that no longer decodes with this serializer falls back to
                // defaultValue instead of failing the store.
                try { json.decodeFromJsonElement(serializer, it) } catch (e: Exception) { null }
            } ?: defaultValue
        )

        fun asStateFlow(): StateFlow<T> = value.asStateFlow()

        fun set(value: T) {
            this.value.value = value
            invalidate()
        }

        fun reset() = set(defaultValue)

        /**
         * Encodes the value current at write time, not at request time.
         */
        internal fun toJson() = key to json.encodeToJsonElement(serializer, value.value)
    }

    protected inline fun <reified T> createPreference(key: String, defaultValue: T) =
        createSerializablePreference(key, defaultValue)

    protected inline fun <reified T> createSerializablePreference(key: String, defaultValue: T) =
        createPreference(key, defaultValue, serializer<T>())

    protected fun <T> createPreference(key: String, defaultValue: T, serializer: KSerializer<T>) =
        Preference(key, defaultValue, serializer).also { synchronized(preferences) { preferences.add(it) } }

    protected fun resetAllPreferences() {
        // Copies the list under the lock and resets the copy, so the lock is not held while the
        // flows update.
        synchronized(preferences) { preferences.toList() }.forEach { it.reset() }
    }

    /** Writes the current values again, e.g. after a change inside a value that kept its identity. */
    protected fun invalidate() {
        writeRequests.trySend(Unit)
    }

    private fun write() {
        val content = JsonObject(synchronized(preferences) { preferences.map { it.toJson() } }.toMap())
        // Writing the temporary file first means a failure during the write leaves the previous
        // file in place.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(JsonObject.serializer(), content))
        tmp.renameTo(file)
    }
}
