/*
 * Renders the appearance dialog against local state, as a composable lambda.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import de.valnevel.metronomenext.resources.SettingsData

val appearanceDialogPreview: @Composable (() -> Unit) = {
    val appearance = remember { mutableStateOf(SettingsData.Appearance()) }
    AppearanceDialog(
        appearance.value,
        { appearance.value = it }
    )
}
