/*
 * Holds a composable lambda that renders the about dialog with fixed player metadata.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.runtime.Composable
import de.valnevel.metronomenext.audio.PlayerMetadata

val aboutDialogPreview: @Composable (() -> Unit) = {
    AboutDialog(
        PlayerMetadata(44100, "AAudio", 123.2)
    )
}
