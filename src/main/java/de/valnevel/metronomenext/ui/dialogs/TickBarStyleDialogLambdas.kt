/*
 * Holds one shared sample TickBarStyleDialog, composed with fixed arguments, for reuse wherever it
 * is shown.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable

import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

internal object TickBarStyleDialogLambdas {
  /**
   * Fixed sample arguments: Alternate style and second argument true.
   */
  val dialogPreview: @Composable () -> Unit = {
    TickBarStyleDialog(
        TickBarStyle.Alternate,
        true,
    )
  }
}
