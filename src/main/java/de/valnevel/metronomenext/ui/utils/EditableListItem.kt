/*
 * Draws one list row with a leading icon slot, a title and description, and a trailing action
 * control that changes with the actions the item allows. EditableListItem counts the allowed
 * actions with numMenuOptions. It then shows a lone copy or info button, an overflow button with a
 * dropdown, or nothing at all. Each chosen action goes to the caller through onOptionsClicked as a
 * ListItemTask. The only local state is whether the dropdown is open; isActive and isSelected
 * change only colors and the icon.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * The caller owns all list data and handles every action; this composable only reports which task
 * was picked. readOnly removes edit and delete, isCopyable adds copy, and hasInfo adds details.
 */
@Composable
fun EditableListItem(
    title: @Composable () -> Unit,
    description: @Composable () -> Unit,
    icon: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    onOptionsClicked: (ListItemTask) -> Unit = {},
    isActive: Boolean = false,
    isSelected: Boolean = false,
    readOnly: Boolean = false,
    isCopyable: Boolean = true,
    hasInfo: Boolean = false,
) {
    // This color tints the icon slot, the description and the trailing icons. The title is not
    // given it, so it keeps the content color that the Surface provides for its background.
    val contentColor = if (isActive) MaterialTheme.colorScheme.onSecondaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
    // Read only by the dropdown; remember keeps it across recompositions, so an open menu stays
    // open while the row redraws.
    var menuExpanded by remember { mutableStateOf(false) }
    Surface(
        modifier.fillMaxWidth(),
        color = if (isActive) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
    ) {
        // heightIn comes before padding, so the 72 dp minimum includes the 8 dp of vertical
        // padding on each side.
        Row(
            modifier = Modifier
                .heightIn(min = 72.dp)
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(Modifier.width(16.dp))
            // A fixed 40 dp slot keeps titles aligned across rows, whatever the caller's icon
            // measures.
            Box(modifier = Modifier.size(40.dp)) {
                CompositionLocalProvider(LocalContentColor provides contentColor) {
                    // Selection takes precedence over the caller's icon; the check mark fills the
                    // slot, inset by 4 dp on each side.
                    if (isSelected)
                        Icon(
                            ImageVector.vectorResource(R.drawable.check_circle_24px),
                            null,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 4.dp)
                        )
                    else
                        icon()
                }
            }
            Spacer(Modifier.width(16.dp))
            // Weight 1 lets the text take all width left over, which pushes the trailing control
            // to the row's end.
            Column(
                modifier = Modifier.weight(1.0f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The text styles are supplied as locals, so a caller can pass a plain Text and
                // still get the list typography.
                CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.bodyLarge) {
                    title()
                }
                Spacer(Modifier.height(4.dp))
                CompositionLocalProvider(
                    LocalTextStyle provides MaterialTheme.typography.bodyMedium,
                    LocalContentColor provides contentColor
                ) {
                    description()
                }
            }
            Box {
                // A count of one can only come from a read-only item with exactly one of copy or
                // info, because an editable item always adds two.
                val numMenuOptions = numMenuOptions(readOnly, isCopyable, hasInfo)

                // Copy is checked before info, but the count of one means only one of them can be
                // true here.
                if (numMenuOptions == 1 && isCopyable) {
                    IconButton(onClick = { onOptionsClicked(ListItemTask.Copy)}, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Icon(ImageVector.vectorResource(R.drawable.ic_copy), contentDescription = "copy", tint = contentColor)
                    }
                } else if (numMenuOptions == 1 && hasInfo) {
                    IconButton(onClick = { onOptionsClicked(ListItemTask.Info)}, modifier = Modifier.padding(horizontal = 16.dp)) {
                        Icon(ImageVector.vectorResource(R.drawable.info_24px), contentDescription = "details", tint = contentColor)
                    }
                } else if (numMenuOptions > 1) {
                    IconButton(
                        onClick = { menuExpanded = true },
                        modifier = Modifier.padding(horizontal = 16.dp)
                    ) {
                        Icon(
                            ImageVector.vectorResource(R.drawable.more_vert_24px),
                            contentDescription = null,
                            tint = contentColor
                        )
                    }
                    // Placed in the same Box as the overflow button, so the menu opens anchored to
                    // it; tapping outside or pressing back clears menuExpanded.
                    DropdownMenu(
                        expanded = menuExpanded,
                        onDismissRequest = { menuExpanded = false },
                    ) {
                        // Details come first and are set apart from the editing actions by a
                        // divider.
                        if (hasInfo) {
                            // Every entry closes the menu before reporting its task, so the menu
                            // is already shut when the caller reacts.
                            DropdownMenuItem(
                                text = { Text(stringResource(id = R.string.details)) },
                                onClick = {
                                    menuExpanded = false
                                    onOptionsClicked(ListItemTask.Info)
                                },
                                leadingIcon = {
                                    Icon(
                                        ImageVector.vectorResource(R.drawable.info_24px),
                                        contentDescription = null
                                    )
                                }
                            )
                            HorizontalDivider()
                        }

                        // Edit and delete are both shown only when not read-only, which matches
                        // the two options numMenuOptions counts for that case.
                        if (!readOnly) {
                            DropdownMenuItem(
                                text = { Text(stringResource(id = R.string.edit)) },
                                onClick = {
                                    menuExpanded = false
                                    onOptionsClicked(ListItemTask.Edit)
                                },
                                leadingIcon = {
                                    Icon(
                                        ImageVector.vectorResource(R.drawable.edit_24px),
                                        contentDescription = null
                                    )
                                }
                            )
                        }
                        // Copy sits between edit and delete, so in a read-only menu it follows
                        // details directly.
                        if (isCopyable) {
                            DropdownMenuItem(
                                text = { Text(stringResource(id = R.string.copy_verb)) },
                                onClick = {
                                    menuExpanded = false
                                    onOptionsClicked(ListItemTask.Copy)
                                },
                                leadingIcon = {
                                    Icon(
                                        ImageVector.vectorResource(R.drawable.ic_copy),
                                        contentDescription = null
                                    )
                                }
                            )
                        }
                        // The divider sits above delete, setting the destructive entry apart from
                        // the rest.
                        if (!readOnly) {
                            HorizontalDivider()
                            DropdownMenuItem(
                                text = { Text(stringResource(id = R.string.delete)) },
                                onClick = {
                                    menuExpanded = false
                                    onOptionsClicked(ListItemTask.Delete)
                                },
                                leadingIcon = {
                                    Icon(
                                        ImageVector.vectorResource(R.drawable.delete_24px),
                                        contentDescription = null
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}

// Editable items offer both edit and delete, which count as two options.
private fun numMenuOptions(readOnly: Boolean, isCopyable: Boolean, hasInfo: Boolean): Int {
    // Example: an editable, copyable item without info gives 0 + 1 + 2 = 3, which shows the
    // overflow menu. A read-only item that is copyable and has info gives 1 + 1 = 2, which also
    // shows the menu.
    var n = if (hasInfo) 1 else 0
    if (isCopyable) n += 1
    if (!readOnly) n += 2
    return n
}

/**
 * Shows the row at a width of 340 dp on a background, inside the app theme.
 */
@Composable
@Preview(
    name = "editable list item",
    showBackground = true,
    group = "nightmode_00_default",
    widthDp = 340
)
private fun EditableListItemPreview() {
    MetronomeTheme {
        // The defaults leave isCopyable true and hasInfo false, so with readOnly true the count is
        // 1 and the preview shows the lone copy button. The text inside the icon slot shows that
        // any composable fits the 40 dp box.
        EditableListItem(
            title = { Text("1") },
            description = { Text("Measure 1") },
            icon = { Text("pp ppP ppp") },
            onOptionsClicked = {},
            readOnly = true,
        )
    }
}
