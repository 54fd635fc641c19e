/*
 * Wraps a replaceable IntSize; set swaps it, and the height and width getters read the current
 * value.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.ui.unit.IntSize

internal class IntSizeContainer(private var size: IntSize) {

    val height: Int
        get() = size.height

    val width: Int
        get() {
            return size.width
        }

    fun set(s: IntSize) {
        size = s
    }
}
