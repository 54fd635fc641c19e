/*
 * Offers the three tuplet types as framed SelectorItem boxes in a row. A tap reports the type, and
 * the caller's selectedTupletType decides which box is framed.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.TupletType

/** Row of the tuplet types: none, triplet and quintuplet; null (mixed notes) selects none. */
@Composable
fun TupletSelector(
    selectedTupletType: TupletType?,
    onTupletTypeChanged: (TupletType) -> Unit,
    modifier: Modifier = Modifier,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
) {
    Row(modifier) {
        // Each triple is a type, an icon and an accessibility label. List order sets the
        // left-to-right order, and each box gets an equal width through weight(1f).
        listOf(
            Triple(TupletType.None, R.drawable.ic_note_duration_normal, "no tuplet"),
            Triple(TupletType.Triplet, R.drawable.ic_note_duration_triplet, "triplet"),
            Triple(TupletType.Quintuplet, R.drawable.ic_note_duration_quintuplet, "quintuplet"),
        ).forEach { (tuplet, icon, name) ->
            SelectorItem(
                tuplet == selectedTupletType,
                { onTupletTypeChanged(tuplet) },
                Modifier.weight(1f),
                highlightColor = highlightColor
            ) {
                // The English name from the triple is the icon's content description.
                Icon(painterResource(icon), name)
            }
        }
    }
}
