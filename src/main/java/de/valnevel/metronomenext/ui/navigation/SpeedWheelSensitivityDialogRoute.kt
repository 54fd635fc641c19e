/*
 * Serializable route handing a dialog a widget key and its starting steps-per-cm value.
 */
package de.valnevel.metronomenext.ui.navigation

import kotlinx.serialization.Serializable

@Serializable
data class SpeedWheelSensitivityDialogRoute(
    val widgetKey: Long,
    val initialStepsPerCm: Int
)
