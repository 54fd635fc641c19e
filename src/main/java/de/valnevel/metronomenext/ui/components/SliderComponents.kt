/*
 * Names three slider parts: the track, the handle and the value indicator.
 */
package de.valnevel.metronomenext.ui.components

internal enum class SliderComponents {
    Track,
    Handle,
    ValueIndicator
}
