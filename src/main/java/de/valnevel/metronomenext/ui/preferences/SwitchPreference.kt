/*
 * Draws one settings row with an icon, a title and a switch showing the passed checked value. The
 * row keeps no state, so the caller must store the value from onCheckedChange or the switch will
 * not move.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role

/**
 * The whole row toggles, so the switch gets no click handler of its own.
 */
@Composable
fun SwitchPreference(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, iconResource: Int, modifier: Modifier = Modifier) {

    // toggleable with Role.Switch makes the whole row the click target and reports it to
    // accessibility services as a switch. onCheckedChange receives the opposite of checked. The
    // icon has no content description, because the title already names the row.
    ListItem(
        headlineContent = { Text(title) },
        modifier = modifier.toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        leadingContent = {
            Icon(
                ImageVector.vectorResource(iconResource), null
            )
        },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) }
    )
}
