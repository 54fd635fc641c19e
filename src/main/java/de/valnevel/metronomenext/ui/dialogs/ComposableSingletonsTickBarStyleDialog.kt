package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable

import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

internal object TickBarStyleDialogLambdas {
  /**
   * Fixed sample arguments: Alternate style and second argument true.
   */
  val `lambda$1586721972`: @Composable () -> Unit = {
    TickBarStyleDialog(
        TickBarStyle.Alternate,
        true,
    )
  }
}
