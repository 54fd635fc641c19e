/*
 * Declares the serializable, sealed contract for widgets that draw themselves from the metronome,
 * player, settings, scenes and UI data holders. A widget's allowed movement is built by
 * generateMoveDof from two flags and read back through the canMoveUp, canMoveDown and canMove
 * extensions. WidgetTest draws any widget inside a Box with remembered test data holders, a no-op
 * navigation callback and UpDown movement, which lets previews render a widget alone.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import de.valnevel.metronomenext.effects.MixerEffect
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

import kotlinx.serialization.Serializable

@Serializable
sealed interface Widget {
  @Composable
  fun Draw(
    metronomeData: MetronomeData,
    playerData: PlayerData,
    settingsData: SettingsData,
    scenesData: ScenesData,
    uiData: UIData,
    onNavigateClicked: (Any) -> Unit,
    moveDof: MoveDOF,
    modifier: Modifier,
  )

  enum class MoveDOF { Up, Down, UpDown, None }

  val key: Long
  fun isEffect(): Boolean

  companion object {
    const val NO_KEY: Long = Long.MAX_VALUE

    /**
     * Both flags give UpDown; for example canMoveUp = false with canMoveDown = true yields Down,
     * and both false falls through to None.
     */
    fun generateMoveDof(
      canMoveUp: Boolean,
      canMoveDown: Boolean,
    ): MoveDOF =
      when {
        canMoveDown && canMoveUp -> MoveDOF.UpDown
        canMoveUp -> MoveDOF.Up
        canMoveDown -> MoveDOF.Down
        else -> MoveDOF.None
      }
  }

  fun setOnPropertyChangedListener(listener: () -> Unit)

  /**
   * The key defaults to the current one, so clone() keeps it while clone(otherKey) gives the copy
   * a different key.
   */
  fun clone(key: Long = this.key): Widget

  fun matchEffect(effect: MixerEffect): Boolean
}

fun Widget.MoveDOF.canMoveUp(): Boolean {
    return this == Widget.MoveDOF.Up || this == Widget.MoveDOF.UpDown
}
fun Widget.MoveDOF.canMoveDown(): Boolean {
    return this == Widget.MoveDOF.Down || this == Widget.MoveDOF.UpDown
}
fun Widget.MoveDOF.canMove() = this != Widget.MoveDOF.None

@Composable
fun WidgetTest(
    widget: Widget,
    hasActiveScene: Boolean = true
) {
    val metronomeDataTest = remember { MetronomeDataTest() }
    val playerDataTest = remember { PlayerDataTest() }
    val settingsDataTest = remember { SettingsDataTest() }
    // The active scene is cleared only when the remembered holder is first built; remember has no
    // keys here, so a later change of hasActiveScene does not rebuild it.
    val scenesDataTest = remember {
        ScenesDataTest().also {
            if (!hasActiveScene)
                it.setActiveScene(null)
        }
    }
    val uiDataTest = remember { UIDataTest() }
    Box() {
        widget.Draw(
            metronomeData = metronomeDataTest,
            playerData = playerDataTest,
            settingsData = settingsDataTest,
            scenesData = scenesDataTest,
            uiData = uiDataTest,
            onNavigateClicked = { },
            moveDof = Widget.MoveDOF.UpDown,
            modifier = Modifier
        )
    }
}
