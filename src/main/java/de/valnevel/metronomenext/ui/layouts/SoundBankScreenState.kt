/*
 * Describes sound bank screen state: an editable SoundBank list plus a setter for the active bank.
 */
package de.valnevel.metronomenext.ui.layouts

import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.ui.utils.EditableListData

interface SoundBankScreenState {
    val editableList: EditableListData<SoundBank>
    fun setActiveSoundBank(soundBank: SoundBank)
}
