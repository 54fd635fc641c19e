package de.valnevel.metronomenext.ui.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData

import kotlinx.serialization.Serializable

/**
 * Sealed and serializable: all implementations live in this package and module, so they can be
 * serialized polymorphically.
 */
@Serializable
sealed interface Widget {
  @Composable
  fun Draw(
    metronomeData: MetronomeData,
    playerData: PlayerData,
    settingsData: SettingsData,
    scenesData: ScenesData,
    uiData: UIData,
    onChange: (suspend () -> Unit) -> Unit,
    moveDof: MoveDOF,
    modifier: Modifier,
  )

  enum class MoveDOF { Up, Down, UpDown, None }

  val key: Long
  val isEffect: Boolean

  companion object {
    /**
     * Marks the absence of a widget; Long.MAX_VALUE keeps it apart from ordinary keys such as 0.
     */
    const val NO_KEY: Long = Long.MAX_VALUE

    fun generateMoveDof(
      canMoveUp: Boolean,
      canMoveDown: Boolean,
    ): MoveDOF =
      when {
        // This branch must come first, because each single-flag branch below would also match when
        // both flags are true.
        canMoveDown && canMoveUp -> MoveDOF.UpDown
        canMoveUp -> MoveDOF.Up
        canMoveDown -> MoveDOF.Down
        else -> MoveDOF.None
      }
  }

  fun setOnPropertyChangedListener(listener: () -> Unit)

  /**
   * By default the copy keeps this key; pass a different key to get a separately identifiable
   * widget.
   */
  fun clone(key: Long = this.key): Widget

  fun matchEffect(effect: MixerEffect): Boolean
}
