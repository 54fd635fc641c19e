/*
 * Draws a full-width, 56 dp row with a radio button and a label loaded from a string resource. A
 * preview toggles the row on tap. The row as a whole carries the selectable modifier with the
 * radio role. A tap anywhere on it calls onClick, and accessibility sees it as one radio control.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Composable
fun RadioButtonLine(
    selected: Boolean,
    stringRes: Int,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // Padding comes after selectable, so the clickable area spans the whole row, including the 16
    // dp side margins.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .selectable(
                selected = selected,
                role = Role.RadioButton,
                onClick = onClick
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // onClick is null, so the button takes no clicks itself and only the row's selectable
        // modifier handles taps.
        RadioButton(selected = selected, onClick = null)
        Text(
            text = stringResource(stringRes),
            modifier = Modifier.padding(start = 16.dp),
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Preview(name = "RadioButtonLine")
@Composable
private fun RadioButtonLineTest() {
    MetronomeTheme {
        // Holds the selection locally, so each tap in the preview flips it.
        var selected by remember { mutableStateOf(false) }
        RadioButtonLine(
            selected = selected,
            stringRes = R.string.sixteenth,
            onClick = { selected = !selected },
        )
    }
}
