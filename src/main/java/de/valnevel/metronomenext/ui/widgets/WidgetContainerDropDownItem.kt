/*
 * Holds the label, icon, click action and section-break flag for one dropdown entry.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.runtime.Composable

data class WidgetContainerDropDownItem(
    val text: @Composable () -> Unit,
    val icon: @Composable () -> Unit,
    val onClicked: () -> Unit,
    val startNewSection: Boolean,
)
