/*
 * Holds a list item's position and its active, selected and read-only flags.
 */
package de.valnevel.metronomenext.ui.utils

data class EditableListItemInfo(
    val isActive: Boolean,
    val isSelected: Boolean,
    val readOnly: Boolean,
    val listIndex: Int
)
