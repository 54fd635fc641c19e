package de.valnevel.metronomenext.ui.utils

/**
 * Which navigation icon to show, if any.
 */
enum class NavigationIconState {
    /** Don't show back navigation icon. */
    Off,
    /** Show back navigation icon (back arrow). */
    Arrow,
    /** Show clear navigation icon (a cross). */
    Clear
}
