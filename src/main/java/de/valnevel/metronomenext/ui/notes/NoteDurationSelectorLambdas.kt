/*
 * Keeps a preview of NoteDurationSelector as one shared ComposableLambda built by
 * composableLambdaInstance under a fixed key, with tracked set to false. The lambda is then typed
 * as a function of Composer and Int so it can be invoked directly with those two arguments.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import de.valnevel.metronomenext.notes.NoteDuration

// Holds the memoized composable lambdas used by NoteDurationSelector.kt.
internal object NoteDurationSelectorLambdas {
    /**
     * The unchecked cast is why the suppression is needed. The block takes a Composer and an Int
     * and returns Unit.
     */
    @Suppress("UNCHECKED_CAST")
    internal val noteDurationSelectorPreview = composableLambdaInstance(
        key = 311219230,
        tracked = false,
        block = @Composable {
            // remember keeps the chosen duration across recompositions. The selector starts at
            // Quarter.
            var state by remember { mutableStateOf(NoteDuration.Quarter) }
            // TopStart places the selector in the box's top-left corner, and the box sizes itself
            // to its content.
            Box(contentAlignment = Alignment.TopStart) {
                // Writing each new value back into state is what lets the selector show the pick.
                // Without it, the selection would stay at Quarter.
                NoteDurationSelector(selectedNoteDuration = state, onNoteDurationChanged = { state = it })
            }
        }
    ) as Function2<Composer, Int, Unit>
}
