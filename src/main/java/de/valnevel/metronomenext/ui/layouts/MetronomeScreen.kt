/*
 * Lays out the main screen with a Scaffold. The top bar's title and settings icon come from shared
 * lambdas in MetronomeScreenLambdas, and the content is handed to WidgetManager with all five data
 * holders. The Scaffold's content padding is passed on as contentPadding, so WidgetManager can
 * keep its items clear of the bars. Navigation is only passed through: WidgetManager's
 * onNavigateClicked goes straight to onOpenDialog.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.ui.widgets.WidgetManager

/**
 * The main screen: a top bar with the app name and the settings action, and the widgets below.
 * @param onOpenDialog Called with the route of the dialog or screen a widget opens.
 * @param onOpenPreferences Called when the settings action is clicked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetronomeScreen(
    metronomeData: MetronomeData,
    playerData: PlayerData,
    uiData: UIData,
    settingsData: SettingsData,
    scenesData: ScenesData,
    modifier: Modifier = Modifier,
    onOpenDialog: (route: Any) -> Unit = {},
    onOpenPreferences: () -> Unit = {},
) {
    // The caller's modifier goes to the Scaffold, while WidgetManager gets its own fillMaxSize
    // modifier.
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = MetronomeScreenLambdas.appNameTitle,
                actions = {
                    IconButton(onClick = onOpenPreferences, content = MetronomeScreenLambdas.settingsIcon)
                }
            )
        }
    ) { contentPadding ->
        WidgetManager(
            uiData, metronomeData, playerData, settingsData, scenesData,
            modifier = Modifier.fillMaxSize(),
            contentPadding = contentPadding,
            onNavigateClicked = onOpenDialog
        )
    }
}
