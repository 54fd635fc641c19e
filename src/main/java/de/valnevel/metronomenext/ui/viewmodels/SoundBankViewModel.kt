/*
 * Presents sound banks to a screen by joining the predefined banks, the user's own banks, their
 * expanded flags and the active bank from SoundsDataStore into one EditableListData. Reads flow
 * from the store into the list data, and every edit callback writes back to the store.
 */
package de.valnevel.metronomenext.ui.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.hilt.android.lifecycle.HiltViewModel
import de.valnevel.metronomenext.resources.SoundsDataStore
import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.sounds.SoundBankList
import de.valnevel.metronomenext.ui.layouts.SoundBankScreenState
import de.valnevel.metronomenext.ui.utils.EditableListData
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class SoundBankViewModel @Inject constructor(
    val soundResources: SoundsDataStore
): ViewModel(), SoundBankScreenState {

    /**
     * The initial value comes from the store's current value, so drop(1) skips that same value
     * when collection starts. Eagerly keeps collecting from creation onward.
     */
    private val soundBankList = soundResources.customSoundBanks
        .drop(1)
        .map { it.soundBanks }
        .stateIn(
            viewModelScope, SharingStarted.Eagerly, soundResources.customSoundBanks.value.soundBanks
        )

    override val editableList = EditableListData(
        predefinedList = soundResources.predefinedSoundBanks,
        editableList = soundBankList,
        getKey = { it.key },
        predefinedListExpanded = soundResources.predefinedSoundBanksExpanded,
        editableListExpanded = soundResources.customSoundBanksExpanded,
        activeItem = soundResources.activeSoundBank,
        setEditableList = { soundResources.setSoundBanks(SoundBankList(it)) },
        insertItems = {
            soundResources.setSoundBanks(
                soundResources.customSoundBanks.value.addSoundBanks(it))
        },
        setPredefinedListExpanded = { expand ->
            soundResources.writePredefinedSoundBanksExpanded(expand)
        },
        setEditableListExpanded = { expand ->
            soundResources.writeCustomSoundBanksExpanded(expand)
        }
    )

    /**
     * Passes the bank straight to the store, which is where activeItem reads it back.
     */
    override fun setActiveSoundBank(soundBank: SoundBank) {
        soundResources.setActiveSoundBank(soundBank)
    }
}
