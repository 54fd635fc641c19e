/*
 * Shows a slider for the speed wheel sensitivity and keeps the chosen value in saveable state, so
 * it survives configuration changes. The value is reported only when the user confirms. Below the
 * slider, the drag distance for one step is derived from the same value.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.utils.toNiceString
import kotlin.math.roundToInt

/**
 * Picks how many speed steps one centimetre of dragging on the speed wheel makes, from 1 to 10.
 */
@Composable
fun SpeedWheelSensitivityDialog(
    onSetSensitivity: (Int) -> Unit,
    onClose: () -> Unit,
    initialStepsPerCm: Int,
    modifier: Modifier = Modifier
) {
    // Seeded from initialStepsPerCm only on first composition, so later changes to that argument
    // are ignored while the dialog stays open.
    val stepsPerCm = rememberSaveable { mutableIntStateOf(initialStepsPerCm) }

    MetronomeDialog(
        title = R.string.speed_changing_sensitivity,
        modifier = modifier,
        icon = R.drawable.ic_sensitivity,
        confirmText = R.string.confirm,
        negativeButtonText = R.string.abort,
        dismissOnClickOutside = false,
        onConfirm = { onSetSensitivity(stepsPerCm.intValue) },
        onDismiss = onClose
    ) {
        Text(pluralStringResource(R.plurals.steps_per_cm, stepsPerCm.intValue, stepsPerCm.intValue))
        // steps = 8 gives the 10 whole values 1..10
        Slider(
            value = stepsPerCm.intValue.toFloat(),
            onValueChange = { stepsPerCm.intValue = it.roundToInt() },
            valueRange = 1f..10f,
            steps = 8
        )
        // One centimetre is 10 mm, so 10 / stepsPerCm is millimetres per step. For example, 4
        // steps per cm gives 2.5, shown with one decimal.
        Text(stringResource(R.string.drag_distance_for_one_step_in_mm, (10f / stepsPerCm.intValue).toNiceString(1)))
    }
}
