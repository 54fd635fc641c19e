/*
 * Shows a dialog of radio-button rows for picking the tick visualization style. The marked style
 * lives in saveable state that starts from the caller's value. A row click first updates that
 * state, so the mark moves at once, and then reports the style through onValueChanged. Picking a
 * row does not dismiss the dialog.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.components.RadioButtonLine
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle

@Composable
fun TickBarStyleDialog(
    initialTickBarStyle: TickBarStyle,
    followMainThemeEnabled: Boolean,
    modifier: Modifier = Modifier,
    onValueChanged: (TickBarStyle) -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // rememberSaveable keeps the choice across recomposition and configuration changes.
    // initialTickBarStyle is only read when the state is first created, so a later change to that
    // argument does not reset the selection.
    val state = rememberSaveable { mutableStateOf(initialTickBarStyle) }
    MetronomeDialog(
        title = R.string.tick_visualization,
        modifier = modifier,
        icon = R.drawable.ic_flash,
        negativeButtonText = R.string.abort,
        onDismiss = onDismiss
    ) {
        // When this is false and the initial style is FollowMainTheme, none of the shown rows is
        // marked until the user picks one.
        if (followMainThemeEnabled) {
            RadioButtonLine(
                state.value == TickBarStyle.FollowMainTheme,
                R.string.follow_main_theme,
            ) {
                state.value = TickBarStyle.FollowMainTheme
                onValueChanged(TickBarStyle.FollowMainTheme)
            }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
        }

        // The Off, Alternate, Bounce and Blink rows are always shown, whatever
        // followMainThemeEnabled is.
        RadioButtonLine(
            state.value == TickBarStyle.Off,
            R.string.off
        ) {
            state.value = TickBarStyle.Off
            onValueChanged(TickBarStyle.Off)
        }
        RadioButtonLine(
            state.value == TickBarStyle.Alternate,
            R.string.alternate
        ) {
            state.value = TickBarStyle.Alternate
            onValueChanged(TickBarStyle.Alternate)
        }
        RadioButtonLine(
            state.value == TickBarStyle.Bounce,
            R.string.bounce
        ) {
            state.value = TickBarStyle.Bounce
            onValueChanged(TickBarStyle.Bounce)
        }
        RadioButtonLine(
            state.value == TickBarStyle.Blink,
            R.string.blink
        ) {
            state.value = TickBarStyle.Blink
            onValueChanged(TickBarStyle.Blink)
        }
    }
}

@Composable
@Preview
private fun TickBarStyleDialogPreview() {
    MetronomeTheme {
        // Blink starts marked and the follow-main-theme row is hidden, and both callbacks keep
        // their no-op defaults.
        TickBarStyleDialog(initialTickBarStyle = TickBarStyle.Blink, followMainThemeEnabled = false)
    }
}
