/*
 * Edits the appearance settings without any local state. Radio lines for the night mode and two
 * switches each build a changed copy of the given appearance and pass it to onUpdateAppearance.
 * The dialog reflects a change only once the caller passes the new appearance back in.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.ui.components.RadioButtonLine
import de.valnevel.metronomenext.ui.dialogs.MetronomeDialog

/**
 * Night mode, system colour accents and black night. Every change is handed to
 * onUpdateAppearance at once; the dialog shows the appearance it is given.
 */
@Composable
fun AppearanceDialog(
    appearance: SettingsData.Appearance,
    onUpdateAppearance: (SettingsData.Appearance) -> Unit,
    navigateUp: () -> Unit = {}
) {
    MetronomeDialog(
        title = R.string.appearance,
        icon = R.drawable.ic_appearance,
        negativeButtonText = R.string.done,
        onDismiss = navigateUp
    ) {
        // The pairs fix the order system, dark, light. A line is checked when its mode equals
        // appearance.mode.
        listOf(
            SettingsData.NightMode.Auto to R.string.system_appearance,
            SettingsData.NightMode.On to R.string.dark_appearance,
            SettingsData.NightMode.Off to R.string.light_appearance
        ).forEach { (mode, stringRes) ->
            RadioButtonLine(appearance.mode == mode, stringRes) {
                // copy keeps every other field, so picking a mode leaves both switches as they
                // are.
                onUpdateAppearance(appearance.copy(mode = mode))
            }
        }
        SwitchPreference(
            title = stringResource(R.string.system_color_accents),
            checked = appearance.useSystemColorAccents,
            onCheckedChange = { onUpdateAppearance(appearance.copy(useSystemColorAccents = it)) },
            iconResource = R.drawable.ic_appearance
        )
        // Both switches use the appearance icon, and each writes only its own field through copy.
        SwitchPreference(
            title = stringResource(R.string.black_night_mode),
            checked = appearance.blackNightEnabled,
            onCheckedChange = { onUpdateAppearance(appearance.copy(blackNightEnabled = it)) },
            iconResource = R.drawable.ic_appearance
        )
    }
}
