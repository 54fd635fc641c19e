/*
 * Shows a dialog for editing a volume effect's level with a slider and a percentage label beside
 * it. The edited value lives in saveable float state seeded from the initial effect's volume. A
 * callback handed to MetronomeDialog copies the effect with that value and passes it to
 * onValueChanged. A light/dark preview renders the dialog at 80%.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Slider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

import kotlin.math.roundToInt

@Composable
fun VolumeEffectDialog(
    initialEffect: VolumeEffect,
    modifier: Modifier = Modifier,
    onValueChanged: (VolumeEffect) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // rememberSaveable keeps the edited level across recompositions and configuration changes. A
    // new initialEffect passed later does not reset it.
    val changedEffect = rememberSaveable { mutableFloatStateOf(initialEffect.volume) }

    MetronomeDialog(
        R.string.volume,
        modifier,
        R.drawable.ic_volume_up,
        R.string.confirm,
        R.string.abort,
        false,
        { onValueChanged(initialEffect.copy(volume = changedEffect.floatValue)) },
        onDismiss,
    ) {
        Row(
            Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
        ) {

            val textMeasurer = rememberTextMeasurer()
            val density = LocalDensity.current
            val textStyle = LocalTextStyle.current
            // The label for 100 is measured because the slider's top value gives the widest label.
            val textString = stringResource(R.string.percent, 100)
            // width of the widest percentage text, so the slider does not jump while dragging
            val textWidth = remember(textMeasurer, density, textStyle, textString) {
                // The measured pixel width becomes dp through the current density, and it is
                // recomputed only when the measurer, density, style or string changes.
                with(density) { textMeasurer.measure(textString, textStyle, density = density).size.width.toDp() }
            }

            // With the default value range of 0 to 1, the slider value maps directly onto the
            // volume fraction.
            Slider(
                changedEffect.floatValue, { changedEffect.floatValue = it }, Modifier.weight(1f)
            )
            // The fraction is scaled and rounded, so 0.456 shows as 46 and 0.8 as 80.
            Text(
                stringResource(R.string.percent, (100 * changedEffect.floatValue).roundToInt()),
                Modifier
                    .padding(start = 16.dp)
                    .width(textWidth), textAlign = TextAlign.End, maxLines = 1
            )
        }
    }
}

@PreviewLightDark
@Composable
private fun VolumeEffectDialogPreview() {
    MetronomeTheme {
        VolumeEffectDialog(initialEffect = VolumeEffect(volume = 0.8f, isActivated = true, key = 0L))
    }
}
