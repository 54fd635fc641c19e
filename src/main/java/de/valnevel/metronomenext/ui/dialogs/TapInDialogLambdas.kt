/*
 * Shared composable lambdas for the tap-in dialog's field label, clear icon, two validation
 * messages and a sample dialog. TapInDialog picks one of the two messages from its parsed input
 * and passes it as supporting text.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.TapInEffect

/**
 * Being an object, each lambda here is created once and reused rather than rebuilt on each use.
 */
internal object TapInDialogLambdas {
  val playAfterTapsLabel: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.play_after_taps))
  }

  /**
   * Loads the same drawable as a painter; the description is a fixed string, not a localized
   * resource.
   */
  val clearIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(id = R.drawable.clear_24px),
        contentDescription = "clear"
    )
  }

  /**
   * Shown by TapInDialog when the entry parses to a number below 1.
   */
  val greaterThanZeroText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.value_must_be_greater_than_zero))
  }

  /**
   * Shown when the trimmed entry does not parse as an Int, which includes an empty field.
   */
  val noValidNumberText: @Composable () -> Unit = {
    Text(text = stringResource(id = R.string.no_valid_number))
  }

  // Dialog with a sample effect and callbacks that do nothing
  val dialogPreview: @Composable () -> Unit = {
    val effect = TapInEffect(
        true,
        5,
        0L,
    )
    TapInDialog(
        effect,
        { },
        { },
    )
  }
}
