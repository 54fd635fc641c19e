/*
 * Keeps only an in-memory active bank that starts as the default SoundBank() and returns to it on
 * reset; adding and modifying banks do nothing.
 */
package de.valnevel.metronomenext.resources

import de.valnevel.metronomenext.sounds.SoundBank
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory SoundsData whose active bank is the default one. Nothing is persisted: added and
 * modified banks are not kept, and no sound files are imported.
 */
class SoundsDataTest : SoundsData {
    private val _activeSoundBank = MutableStateFlow(SoundBank())
    override val activeSoundBank = _activeSoundBank.asStateFlow()
    /**
     * Points into the JVM temp directory; the folder is not created here.
     */
    override val importedSoundsFolder = File(System.getProperty("java.io.tmpdir"), "sounds")

    override fun addSoundBank(soundBank: SoundBank) {}
    override fun modifySoundBank(soundBank: SoundBank) {}
    override fun resetActiveSoundBankToDefault() { _activeSoundBank.value = SoundBank() }
}
