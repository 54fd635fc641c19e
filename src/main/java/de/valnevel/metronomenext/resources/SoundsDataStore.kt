/*
 * Stores the user's custom sound banks, the active bank and two expand flags of the bank list in
 * one preference store, each exposed as a StateFlow. Every change of the custom list goes through
 * setSoundBanks, which then keeps the active bank in step. The active bank is stored as a full
 * copy, not as a key, so it must be replaced whenever its custom original changes. deleteSounds
 * cleans the import folder against the banks still stored.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.sounds.SoundBankList
import de.valnevel.metronomenext.sounds.SoundBankName
import de.valnevel.metronomenext.sounds.SoundExternalFile
import de.valnevel.metronomenext.sounds.SoundSine
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.CoroutineScope

/**
 * The predefined and custom sound banks and the active one, kept in "sounds.dbs". There is one
 * instance per application.
 */
@Singleton
class SoundsDataStore @Inject constructor(
    @ApplicationContext context: Context,
    val applicationScope: CoroutineScope
) : ResourcesBase("sounds.dbs", context, applicationScope), SoundsData {

    /** The built-in percussion (the default) and a bank of sine tones; custom keys never take theirs. */
    val predefinedSoundBanks = persistentListOf(
        SoundBank(),
        SoundBank(
            SoundBankName(SoundBankName.ResId.Sine),
            mapOf(
                NoteType.A to SoundSine(220f, 0.1f, 80L),
                NoteType.C to SoundSine(262f, 0.1f, 65L),
                NoteType.CRim to SoundSine(523f, 0.05f, 65L),
                NoteType.EPrime to SoundSine(659f, 0.1f, 50L),
                NoteType.GPrime to SoundSine(784f, 0.1f, 35L),
                NoteType.HiHat to SoundSine(1568f, 0.05f, 35L)
            ),
            SoundBank.NO_KEY - 1
        )
    )

    /**
     * Created when the store is built; mkdirs does nothing if the folder already exists.
     */
    override val importedSoundsFolder = File(context.filesDir, "sounds").apply { mkdirs() }

    private val customSoundBanksPref = createSerializablePreference("custom sound banks", SoundBankList())
    val customSoundBanks = customSoundBanksPref.asStateFlow()

    /**
     * The active bank is stored as its own serialized value; its default is the percussion bank.
     */
    private val activeSoundBankPref = createSerializablePreference("active sound bank", predefinedSoundBanks[0])
    override val activeSoundBank = activeSoundBankPref.asStateFlow()

    /**
     * Whether each group of the bank list is shown expanded; both groups start expanded.
     */
    private val predefinedSoundBanksExpandedPref = createPreference("predefined sound banks expanded", true)
    val predefinedSoundBanksExpanded = predefinedSoundBanksExpandedPref.asStateFlow()

    private val customSoundBanksExpandedPref = createPreference("custom sound banks expanded", true)
    val customSoundBanksExpanded = customSoundBanksExpandedPref.asStateFlow()

    fun setActiveSoundBank(soundBank: SoundBank) = activeSoundBankPref.set(soundBank)

    /** Replaces the custom banks; the active bank follows its changes, or is the default if deleted. */
    fun setSoundBanks(list: SoundBankList) {
        customSoundBanksPref.set(list)
        // A predefined active bank is left alone. For a custom one, e.g. key 7: if the new list
        // still holds key 7, the active bank becomes that newer version; if bank 7 was removed,
        // the default percussion bank takes its place.
        val activeKey = activeSoundBank.value.key
        if (predefinedSoundBanks.none { it.key == activeKey })
            setActiveSoundBank(list.getByKey(activeKey) ?: predefinedSoundBanks[0])
    }

    override fun addSoundBank(soundBank: SoundBank) = setSoundBanks(customSoundBanks.value.addSoundBank(soundBank))

    override fun modifySoundBank(soundBank: SoundBank) = setSoundBanks(customSoundBanks.value.modifySoundBank(soundBank))

    override fun resetActiveSoundBankToDefault() = setActiveSoundBank(predefinedSoundBanks[0])

    fun writePredefinedSoundBanksExpanded(expanded: Boolean) = predefinedSoundBanksExpandedPref.set(expanded)

    fun writeCustomSoundBanksExpanded(expanded: Boolean) = customSoundBanksExpandedPref.set(expanded)

    /** Deletes the imported sound files that no stored sound bank uses any more. */
    fun deleteSounds(context: Context) {
        // Collects the paths of external files named by any custom bank or by the active bank,
        // over every note type; the active bank counts too, since it is stored apart from the
        // list.
        val used = (customSoundBanks.value.soundBanks + activeSoundBank.value).flatMap { bank ->
            NoteType.entries.map { bank.getSound(it) }.filterIsInstance<SoundExternalFile>().map { File(it.filename) }
        }.toSet()
        // listFiles gives null if the folder can't be listed, and then nothing is deleted; a file
        // is kept only if it equals a File built from a stored filename.
        importedSoundsFolder.listFiles()?.filter { it !in used }?.forEach { it.delete() }
    }
}
