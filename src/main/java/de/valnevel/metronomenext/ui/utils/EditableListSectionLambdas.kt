/*
 * Provides a preview composable that shows one EditableListSection with a working expand toggle,
 * held in local state and fed back through its callback.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// Section header whose state is toggled through its callback, followed by a divider
val editableListSectionPreview: @Composable (() -> Unit) =
    @Composable {
        // The section starts expanded, and remember keeps the value across recompositions so that
        // each one does not reset it to true.
        var state by remember { mutableStateOf(true) }
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The callback stores whatever value the section passes, so the section decides the
            // new expanded state.
            EditableListSection(
                title = "My section",
                expanded = state,
                onExpandClicked = { state = it }
            )
            HorizontalDivider()
        }
    }
