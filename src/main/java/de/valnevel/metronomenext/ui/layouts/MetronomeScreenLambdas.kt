/*
 * Keeps the main screen's title and settings icon as shared composable lambdas, which
 * MetronomeScreen passes into its top bar slots. It also holds a sample screen built on test data
 * holders. Because the title and icon capture nothing, reusing one instance never shows stale
 * data: each reads its resource every time it composes.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesDataTest
import de.valnevel.metronomenext.resources.SettingsDataTest
import de.valnevel.metronomenext.resources.UIDataTest

/**
 * Each value is a composable lambda that captures nothing, so one shared instance can serve every
 * call site instead of a new lambda on each recomposition.
 */
object MetronomeScreenLambdas {
    /**
     * Fills the TopAppBar title slot in MetronomeScreen with the app name resource.
     */
    @Suppress("unused")
    internal val appNameTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.app_name))
    }

    /**
     * Content of the settings IconButton. Its content description is a fixed string, so screen
     * readers get the same text in every locale.
     */
    @Suppress("unused")
    internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.settings_24px),
            contentDescription = "settings"
        )
    }

    /**
     * The test data objects are wrapped in remember so a recomposition reuses the same instances;
     * without it every recomposition would rebuild them and lose their state.
     */
    @Suppress("unused")
    internal val metronomeScreenPreview: @Composable () -> Unit = {
        val metronomeData = remember { MetronomeDataTest() }
        val playerData = remember { PlayerDataTest() }
        val uiData = remember { UIDataTest() }
        val settingsData = remember { SettingsDataTest() }
        val scenesData = remember { ScenesDataTest() }
        MetronomeScreen(metronomeData, playerData, uiData, settingsData, scenesData)
    }
}
