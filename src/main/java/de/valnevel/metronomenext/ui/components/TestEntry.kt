/*
 * Holds a text, a long key and a center x position as one data value.
 */
package de.valnevel.metronomenext.ui.components

data class TestEntry(val text: String, val key: Long, val xCenterPosition: Float)
