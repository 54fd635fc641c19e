/*
 * Shows a dialog that lists the effect types a user can add, and turns a tap on a row into a new
 * MixerEffect with fixed starting arguments. Each row comes from AddWidgetDialogRow and is placed
 * in order inside MetronomeDialog. Its click lambda builds the effect and passes it to
 * onSetWidget. Every effect gets Long.MAX_VALUE as its last constructor argument. Only the speed
 * row reads anything from MetronomeData. A preview renders the dialog with test data.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.effects.StopwatchEffect
import de.valnevel.metronomenext.effects.TapInEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * Draws one fixed-height tappable row. icon and text are resource ids that are resolved during
 * composition, while iconDescription is a ready-made string.
 */
@Composable
private fun AddWidgetDialogRow(
    onAddWidgetClicked: () -> Unit,
    icon: Int,
    iconDescription: String,
    text: Int,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first so its fillMaxWidth covers the whole row. clickable
    // comes before padding, so the touch target includes the 16dp side insets, and the padding
    // only moves the content inward.
    Row(
        modifier = modifier
            .height(56.dp)
            .clickable(role = Role.Button) { onAddWidgetClicked() }
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is a literal English string passed by the caller, unlike the
        // label, which comes from string resources.
        Icon(
            imageVector = ImageVector.vectorResource(icon),
            contentDescription = iconDescription
        )
        // The 16dp start padding is the gap between the icon and the label, because the row uses
        // Arrangement.Start with no spacing of its own.
        Text(
            text = stringResource(text),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * data is read only inside the speed row's click lambda, so the other rows do not depend on it.
 */
@Composable
fun AddWidgetDialog(
    data: MetronomeData,
    onSetWidget: (MixerEffect) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // onClose is passed as onDismiss, and title, icon and the negative button text are given as
    // resource ids.
    MetronomeDialog(
        title = R.string.add_effect,
        modifier = modifier,
        icon = R.drawable.ic_widget,
        negativeButtonText = R.string.abort,
        onDismiss = onClose,
    ) {
        // Rows appear in the order listed here. Picking one only calls onSetWidget; closing the
        // dialog is left to the caller, and onClose is tied only to the abort button.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(RandomMuteEffect(0.5f, 0, true, Long.MAX_VALUE)) },
            icon = R.drawable.ic_random_mute,
            iconDescription = "random mute",
            text = R.string.random_mute,
            modifier = Modifier.fillMaxWidth()
        )
        // Builds a VolumeEffect with 1.0f, true and Long.MAX_VALUE. Nothing here depends on the
        // current metronome state.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(VolumeEffect(1.0f, true, Long.MAX_VALUE)) },
            icon = R.drawable.ic_volume_up,
            iconDescription = "volume",
            text = R.string.volume,
            modifier = Modifier.fillMaxWidth()
        )
        // The step and upper limit are read from data when the row is clicked, not when
        // the dialog is composed, so the new effect uses the values current at that moment.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(ModifySpeedEffect(
                1,
                data.beatsPerMinuteStep.value.toFloat(),
                data.beatsPerMinuteLimits.value.max,
                false,
                true,
                Long.MAX_VALUE
            )) },
            icon = R.drawable.ic_ramp,
            iconDescription = "modify bpm",
            text = R.string.modify_bpm,
            modifier = Modifier.fillMaxWidth()
        )
        // 16L is a fixed first argument, and it is the same on every tap.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(StopPlaybackEffect(16L, true, Long.MAX_VALUE)) },
            icon = R.drawable.ic_stop,
            iconDescription = "stop playback",
            text = R.string.stop_playback,
            modifier = Modifier.fillMaxWidth()
        )
        // Builds a TapInEffect from false and 3 along with the shared Long.MAX_VALUE.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(TapInEffect(false, 3, Long.MAX_VALUE))},
            icon = R.drawable.touch_triple_24px,
            iconDescription = "tap in",
            text = R.string.tap_in,
            modifier = Modifier.fillMaxWidth()
        )
        // All six arguments are constants, so each tap gives an identically configured
        // StopwatchEffect.
        AddWidgetDialogRow(
            onAddWidgetClicked = { onSetWidget(StopwatchEffect(true, 1000, false, false, true, Long.MAX_VALUE))},
            icon = R.drawable.timer_24px,
            iconDescription = "stopwatch",
            text = R.string.stopwatch,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Preview
@Composable
private fun AddWidgetDialogPreview() {
    // remember keeps one MetronomeDataTest instance across recompositions, so the preview does not
    // build new test data each time it redraws.
    val test = remember {
        MetronomeDataTest()
    }

    MetronomeTheme {
        // Both callbacks are empty, so tapping a row in the preview creates the effect and then
        // discards it.
        AddWidgetDialog(
            data = test,
            onSetWidget = { },
            onClose = {}
        )
    }
}
