package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the memoized composable lambdas used by NoteLine.kt.
internal object NoteLineLambdas {
    // Button content; the row scope is passed in but not used.
    @Suppress("UNCHECKED_CAST")
    internal val clickMeText = composableLambdaInstance(
        key = 1536014920,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(text = "click me")
        }
    ) as Function3<RowScope, Composer, Int, Unit>
}
