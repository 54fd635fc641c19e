/*
 * Renders a non-interactive heading row that groups preference entries, showing its label in the
 * theme's primary color and medium title style inside a Material 3 ListItem.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Composable
fun Section(label: String, modifier: Modifier = Modifier) {
    // The caller's modifier goes straight to the ListItem, so padding and size are set from
    // outside.
    ListItem(
        headlineContent = {
            Text(label,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
                )
        },
        modifier = modifier,
        leadingContent = { }
    )
}

@Preview
@Composable
private fun SectionPreview() {
    MetronomeTheme {
    }
}
