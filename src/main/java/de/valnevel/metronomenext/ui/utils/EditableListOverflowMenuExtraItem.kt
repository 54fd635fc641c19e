/*
 * Bundles an icon and text composable, a click callback and a startNewSection flag into one
 * immutable holder.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.runtime.Composable

class EditableListOverflowMenuExtraItem(
    val icon: @Composable () -> Unit,
    val text: @Composable () -> Unit,
    val onClick: () -> Unit,
    val startNewSection: Boolean,
)
