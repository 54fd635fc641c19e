/*
 * Builds preference rows on a Material 3 ListItem with a title and a leading icon loaded from a
 * drawable resource id. One overload takes an optional plain-text summary, the other a composable
 * summary slot.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Composable
fun SimplePreference(title: String, iconResource: Int, modifier: Modifier = Modifier, summary: String? = null) {

    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier,
        supportingContent = if (summary != null) {{ Text(summary) }} else null ,
        leadingContent = {
            Icon(
                ImageVector.vectorResource(iconResource), null
            )
        }
    )
}

@Composable
fun SimplePreference(title: String, iconResource: Int, summary: @Composable () -> Unit, modifier: Modifier = Modifier) {

    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier,
        supportingContent = summary,
        leadingContent = {
            Icon(
                ImageVector.vectorResource(iconResource), null
            )
        }
    )
}

@Preview
@Composable
private fun SimplePreferencePreview() {
    MetronomeTheme {
    }
}
