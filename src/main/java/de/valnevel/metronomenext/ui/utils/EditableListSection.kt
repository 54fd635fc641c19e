/*
 * Draws a collapsible section header: a list row whose title uses the primary color and whose
 * trailing arrow shows the expanded state. It keeps no state of its own. A click on the row and a
 * click on the arrow both report the toggled value through onExpandClicked. The caller must pass
 * that value back as expanded for the arrow to flip.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Composable
fun EditableListSection(
    title: String,
    expanded: Boolean,
    modifier: Modifier = Modifier,
    onExpandClicked: (Boolean) -> Unit
) {
    ListItem(
        headlineContent = {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium
            )
        },
        modifier = modifier.clickable {
            // Passes the requested new state rather than the current one, so a collapsed section
            // (expanded = false) reports true.
            onExpandClicked(!expanded)
        },
        trailingContent = {
            IconButton(onClick = { onExpandClicked(!expanded) }) {
                // The arrow points up while expanded and down while collapsed.
                Icon(
                    imageVector = ImageVector.vectorResource(
                        id = if (expanded)
                            R.drawable.keyboard_arrow_up_24px else
                            R.drawable.keyboard_arrow_down_24px
                    ),
                    contentDescription = "collapse"
                )
            }
        }
    )
}

@Preview(showBackground = true)
@Composable
private fun EditableListSectionPreview() {
    MetronomeTheme {
        Column(modifier = Modifier.fillMaxHeight().width(400.dp)) {
            // The empty callback leaves expanded at false, so the preview always shows the
            // collapsed, downward arrow.
            EditableListSection(
                title = "Some section",
                expanded = false,
                modifier = Modifier.fillMaxHeight()
            ) {  }
        }
    }
}
