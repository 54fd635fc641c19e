/*
 * Describes the sound-bank store: a flow of the active bank, the folder for imported files, and
 * calls to add or change custom banks or to fall back to the default bank.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.sounds.SoundBank
import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** The sound banks: the active one, and the custom ones the user edits. */
interface SoundsData {
    val activeSoundBank: StateFlow<SoundBank>
    /** Folder into which imported sound files are copied. */
    val importedSoundsFolder: File

    fun addSoundBank(soundBank: SoundBank)
    fun modifySoundBank(soundBank: SoundBank)
    fun resetActiveSoundBankToDefault()
}
