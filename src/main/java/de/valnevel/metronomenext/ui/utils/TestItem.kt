/*
 * Holds a title paired with a Long key; equality compares both.
 */
package de.valnevel.metronomenext.ui.utils

data class TestItem(
    val title: String,
    val key: Long
)
