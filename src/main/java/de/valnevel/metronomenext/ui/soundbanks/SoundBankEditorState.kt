/*
 * Holds the editable copy of a sound bank as a ViewModel: its name and a Compose state map from
 * every note type to a SoundSelection, filled from the original bank at construction. Each setter
 * replaces one entry of the map. A picked file is stored at once and then loaded on the
 * ViewModel's scope. toSoundBank turns the selections back into a SoundBank on the IO dispatcher,
 * keeping each note type's vibration duration from the original bank and passing the stable id
 * through. The nested Factory hands the constructor arguments to the ViewModelProvider.
 */
package de.valnevel.metronomenext.ui.soundbanks

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.sounds.SoundBankName
import de.valnevel.metronomenext.sounds.SoundBuiltIn
import de.valnevel.metronomenext.sounds.SoundExternalFile
import de.valnevel.metronomenext.sounds.SoundMute
import de.valnevel.metronomenext.sounds.SoundRecord
import de.valnevel.metronomenext.sounds.SoundSine
import de.valnevel.metronomenext.sounds.writeWave
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The sound bank being edited: its name and the sound of every note type.
 * @param stableId Key of the edited bank; Long.MAX_VALUE for a new bank.
 */
class SoundBankEditorState(name: String, private val soundBank: SoundBank, private val stableId: Long) : ViewModel() {
    var name by mutableStateOf(name)

    /**
     * Every note type gets an entry here and nothing removes one. That is why get can use getValue
     * without handling a missing key.
     */
    private val sounds = mutableStateMapOf<NoteType, SoundSelection>().apply {
        NoteType.entries.forEach { put(it, soundBank.getSound(it).toSoundSelection()) }
    }

    operator fun get(noteType: NoteType) = sounds.getValue(noteType)

    /**
     * Null unless the note type currently has a built-in sound.
     */
    fun getSoundRecord(noteType: NoteType) = (get(noteType) as? SoundSelectionBuiltIn)?.record

    fun setSoundToBuiltIn(noteType: NoteType, record: SoundRecord) {
        sounds[noteType] = SoundSelectionBuiltIn(record)
    }

    fun setSoundToSine(noteType: NoteType, frequency: Float, durationInSeconds: Float) {
        sounds[noteType] = SoundSelectionSine(frequency, durationInSeconds)
    }

    fun setSoundToRest(noteType: NoteType) {
        sounds[noteType] = SoundSelectionRest()
    }

    /**
     * The selection enters the map before loading starts, so the row can show its loading and
     * error state while the file is read.
     */
    fun setSoundToFile(context: Context, noteType: NoteType, uri: Uri) {
        val selection = SoundSelectionFromFile(uri)
        sounds[noteType] = selection
        // The job runs on viewModelScope, so it is cancelled when the ViewModel is cleared.
        // Passing the application context keeps the job from holding the caller's context.
        viewModelScope.launch(Dispatchers.IO) { selection.load(context.applicationContext) }
    }

    /**
     * The edited sound bank; a newly picked file is copied into importedSoundsFolder. Null if a
     * picked file can't be read.
     */
    suspend fun toSoundBank(context: Context, importedSoundsFolder: File): SoundBank? = withContext(Dispatchers.IO) {
        // associateWith walks every note type, so the new bank has a sound for each. The vibration
        // duration always comes from the original bank, since nothing in this state changes it.
        val bankSounds = NoteType.entries.associateWith { type ->
            val vibration = soundBank.vibrationDurationMillis(type)
            when (val s = get(type)) {
                is SoundSelectionRest -> SoundMute(vibration)
                is SoundSelectionBuiltIn -> SoundBuiltIn(s.record, 1f, vibration)
                is SoundSelectionSine -> SoundSine(s.frequency, s.durationInSeconds, vibration)
                is SoundSelectionFromImportedFile -> SoundExternalFile(s.name, s.filename, 1f, vibration)
                is SoundSelectionFromFile -> {
                    // samples() waits until the background load has finished. If the load failed,
                    // its exception is caught here and return@withContext makes the whole result
                    // null.
                    val samples = try { s.samples() } catch (e: Exception) { return@withContext null }
                    // createTempFile picks a new unique name in the imported sounds folder, so two
                    // picked files never share a file. Its absolute path is stored as the sound's
                    // filename.
                    val file = File.createTempFile("sound", ".wav", importedSoundsFolder)
                    // Only the kept samples are written, at most MAX_SECONDS of them.
                    writeWave(file, s.toSamples(samples))
                    // The sound is named after the picked file, through
                    // SoundSelectionFromFile.name.
                    SoundExternalFile(s.name(context), file.absolutePath, 1f, vibration)
                }
            }
        }
        // stableId passes through unchanged, so a new bank keeps Long.MAX_VALUE here.
        SoundBank(SoundBankName(name), bankSounds, stableId)
    }

    companion object {
        class Factory(private val name: String, private val soundBank: SoundBank, private val stableId: Long) :
            ViewModelProvider.Factory {
            /**
             * The cast is unchecked: a SoundBankEditorState is returned whatever modelClass is
             * asked for.
             */
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>) = SoundBankEditorState(name, soundBank, stableId) as T
        }
    }
}
