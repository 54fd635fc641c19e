/*
 * Implements all five overflow menu callbacks with empty bodies, so every click is ignored.
 */
package de.valnevel.metronomenext.ui.utils

private class TestOverflowMenuCallbacks : OverflowMenuCallbacks {
    override fun onDeleteClicked() {}
    override fun onExportClicked() {}
    override fun onImportClicked() {}
    override fun onSettingsClicked() {}
    override fun onShareClicked() {}
}
