/*
 * Draws three equal-width buttons for quarter, eighth and sixteenth notes, each carrying an icon
 * and a localized name. A button shows as selected when its duration equals the base type of
 * selectedNoteDuration, and a click always reports that button's plain duration, never a tuplet.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.getBaseType

/**
 * Row of the plain note values quarter, eighth and sixteenth; a tuplet duration selects its plain
 * value, and null (notes of several values) selects none.
 */
@Composable
fun NoteDurationSelector(
    selectedNoteDuration: NoteDuration?,
    onNoteDurationChanged: (NoteDuration) -> Unit,
    modifier: Modifier = Modifier,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
) {
    Row(modifier) {
        // Each Triple pairs a duration with its icon and label, and the list order is the order on
        // screen. weight(1f) comes from the Row's scope and splits the width into thirds.
        listOf(
            Triple(NoteDuration.Quarter, R.drawable.ic_note_duration_quarter, R.string.quarter),
            Triple(NoteDuration.Eighth, R.drawable.ic_note_duration_eighth, R.string.eighth),
            Triple(NoteDuration.Sixteenth, R.drawable.ic_note_duration_sixteenth, R.string.sixteenth),
        ).forEach { (duration, icon, name) ->
            SelectorItem(
                duration == selectedNoteDuration?.getBaseType(),
                { onNoteDurationChanged(duration) },
                Modifier.weight(1f),
                highlightColor = highlightColor
            ) {
                // The localized name becomes the icon's content description, so screen readers
                // speak the duration's name.
                Icon(painterResource(icon), stringResource(name))
            }
        }
    }
}
