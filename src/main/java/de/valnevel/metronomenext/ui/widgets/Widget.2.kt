package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.ScenesDataTest
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SettingsDataTest
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.resources.UIDataTest

/**
 * UpDown allows both directions, so it counts as able to move up as well as down.
 */
fun Widget.MoveDOF.canMoveUp(): Boolean {
    return this == Widget.MoveDOF.Up || this == Widget.MoveDOF.UpDown
}
fun Widget.MoveDOF.canMoveDown(): Boolean {
    return this == Widget.MoveDOF.Down || this == Widget.MoveDOF.UpDown
}
/**
 * Any value other than None allows at least one direction.
 */
fun Widget.MoveDOF.canMove() = this != Widget.MoveDOF.None

@Composable
fun WidgetTest(
    widget: Widget,
    hasActiveScene: Boolean = true
) {
    val metronomeDataTest = remember { MetronomeDataTest() }
    val playerDataTest = remember { PlayerDataTest() }
    val settingsDataTest = remember { SettingsDataTest() }
    // The active scene is cleared only once, when first remembered. Changing hasActiveScene later
    // does not rebuild these test data.
    val scenesDataTest = remember {
        ScenesDataTest().also {
            if (!hasActiveScene)
                it.setActiveScene(null)
        }
    }
    val uiDataTest = remember { UIDataTest() }
    Box() {
        // UpDown enables every move direction for this preview, and clicks do nothing.
        widget.Draw(
            metronomeData = metronomeDataTest,
            playerData = playerDataTest,
            appSettings = settingsDataTest,
            appScenes = scenesDataTest,
            uiData = uiDataTest,
            onClick = { },
            moveDof = Widget.MoveDOF.UpDown
        )
    }
}
