package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import de.valnevel.metronomenext.notes.TupletType

/**
 * State starts at Triplet and survives recomposition through remember.
 */
internal val tupletSelectorPreview: @Composable () -> Unit = {
    var state by remember { mutableStateOf(TupletType.Triplet) }
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // The selector only shows a new choice because onTupletTypeChanged writes it back into state,
        // which triggers recomposition.
        TupletSelector(selectedTupletType = state, onTupletTypeChanged = { state = it })
    }
}
