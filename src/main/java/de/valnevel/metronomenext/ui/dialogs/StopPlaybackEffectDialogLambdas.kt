/*
 * Holds the stop playback effect dialog's label, clear icon, two validation messages and a sample
 * dialog as shared composable lambdas. None of them captures state. Each reads its string or
 * drawable resource when it composes, so it follows the current configuration.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.StopPlaybackEffect

/**
 * Being an object, each val is built once, so every use gets the same lambda instance instead of a
 * new one.
 */
internal object StopPlaybackEffectDialogLambdas {
  /**
   * It takes no arguments and captures nothing, so this one instance fits any label slot.
   */
  val cyclesUntilStopLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.cycles_until_stop)
    )
  }

  /**
   * The content description is a fixed English string, not a localized string resource like the
   * texts.
   */
  val clearIcon: @Composable () -> Unit = {
    Icon(
        imageVector = ImageVector.vectorResource(id = R.drawable.clear_24px),
        contentDescription = "clear"
    )
  }

  /**
   * Only holds the message text; when it is shown is decided by the caller.
   */
  val noValidNumberText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.no_valid_number))
  }

  /**
   * A second message next to noValidNumberText, so an entry that parses but is not above zero gets
   * its own text.
   */
  val greaterThanZeroText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.value_must_be_greater_than_zero))
  }

  // Dialog with a sample effect and callbacks that do nothing
  val dialogPreview: @Composable () -> Unit = {
    val effect = StopPlaybackEffect(
        2L,
        true,
        0L,
    )
    StopPlaybackEffectDialog(
        effect,
        { },
        { },
    )
  }
}
