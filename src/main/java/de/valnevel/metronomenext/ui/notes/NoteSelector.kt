/*
 * Provides the framed, selectable box shared by the selector rows, and a row that offers every
 * note type as one such box. Each box shows the type's glyph through SingleNote in the given
 * duration, and a tap reports the type. The selection itself is held by the caller and comes back
 * as selectedNoteType.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType

/** One choice of a selector; when selected it is framed and drawn in highlightColor. */
@Composable
internal fun SelectorItem(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectionCornerRadius: Dp = 8.dp,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(CornerSize(selectionCornerRadius))
    // Clip comes before selectable so the press indication stays inside the rounded shape, and
    // padding comes after, so the padded area is part of the touch target. Unselected boxes keep a
    // transparent border, so both states use the same modifier chain.
    Box(
        modifier
            .clip(shape)
            .border(1.dp, if (selected) highlightColor else Color.Transparent, shape)
            .selectable(selected, onClick = onClick)
            .padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Only a selected box overrides the content colour; otherwise the surrounding colour is
        // passed on unchanged.
        CompositionLocalProvider(
            LocalContentColor provides if (selected) highlightColor else LocalContentColor.current,
            content = content
        )
    }
}

/**
 * Row of all note types, each shown as its glyph in the last selected note value.
 * @param selectedNoteType Type shown as selected; null (notes of several types) selects none.
 */
@Composable
fun NoteSelector(
    selectedNoteType: NoteType?,
    onNoteTypeChanged: (NoteType) -> Unit,
    modifier: Modifier = Modifier,
    lastSelectedNoteDuration: NoteDuration = NoteDuration.Quarter,
    selectionCornerRadius: Dp = 8.dp,
    highlightColor: Color = MaterialTheme.colorScheme.primary,
) {
    Row(modifier) {
        // Boxes appear in enum declaration order, each weighted 1f so they share the width
        // equally. The enum name serves as the accessibility label.
        NoteType.entries.forEach { type ->
            SelectorItem(
                type == selectedNoteType,
                { onNoteTypeChanged(type) },
                Modifier.weight(1f).semantics { contentDescription = type.name },
                selectionCornerRadius,
                highlightColor
            ) {
                // Volume 1f gives alpha 0.3 + 0.7 * 1 = 1, so selector glyphs are fully opaque.
                SingleNote(type, lastSelectedNoteDuration, 1f)
            }
        }
    }
}
