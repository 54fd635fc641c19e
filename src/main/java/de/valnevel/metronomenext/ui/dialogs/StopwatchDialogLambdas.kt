package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable

import de.valnevel.metronomenext.effects.StopwatchEffect

/**
 * One shared sample dialog; its callbacks are empty, so nothing outside reacts to input.
 */
internal object StopwatchDialogLambdas {
  // Dialog with a sample effect and callbacks that do nothing
  val dialogPreview: @Composable () -> Unit = {
    val effect = StopwatchEffect(
        true,
        100,
        true,
        true,
        true,
        0L,
    )
    StopwatchEffectDialog(
        effect,
        { },
        { },
    )
  }
}
