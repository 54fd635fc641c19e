/*
 * Implements SoundBankScreenState with fixed data: two predefined banks, one editable bank held in
 * a flow, and the second predefined bank active at start, with every setter writing straight into
 * its MutableStateFlow.
 */
package de.valnevel.metronomenext.ui.layouts

import de.valnevel.metronomenext.sounds.SoundBank
import de.valnevel.metronomenext.ui.utils.EditableListData
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow

class SoundBankScreenTestState: SoundBankScreenState {
    val predefinedValues = persistentListOf(
        SoundBank(key = 1),
        SoundBank(key = 2)
    )

    val customValues = MutableStateFlow(
        persistentListOf(SoundBank(key = 3))
    )

    val predefinedExpanded = MutableStateFlow(true)
    val editableExpanded = MutableStateFlow(true)

    /**
     * Starts on the predefined bank with key 2, the element at index 1.
     */
    val activeItem = MutableStateFlow(predefinedValues[1])

    /**
     * Replacing the editable list swaps the whole flow value at once, and insertItems does
     * nothing.
     */
    override val editableList = EditableListData<SoundBank>(
        predefinedList = predefinedValues,
        editableList = customValues,
        getKey = { it.key },
        predefinedListExpanded = predefinedExpanded,
        editableListExpanded = editableExpanded,
        activeItem = activeItem,
        setEditableList = { customValues.value = it },
        insertItems = {},
        setPredefinedListExpanded = { predefinedExpanded.value = it },
        setEditableListExpanded = { editableExpanded.value = it }
    )
    override fun setActiveSoundBank(soundBank: SoundBank) {
        activeItem.value = soundBank
    }
}
