package de.valnevel.metronomenext.ui.utils

/**
 * One callback per overflow menu entry, none taking arguments or returning a value.
 */
interface OverflowMenuCallbacks {
    /** Callback issued when clicking on the Delete item. */
    fun onDeleteClicked()
    /** Callback issued when clicking on the Export item. */
    fun onExportClicked()
    /** Callback issued when clicking on the Import item. */
    fun onImportClicked()
    /** Callback issued when clicking on the settings menu item. */
    fun onSettingsClicked()
    /** Callback issued when clicking on the Share item. */
    fun onShareClicked()
}
