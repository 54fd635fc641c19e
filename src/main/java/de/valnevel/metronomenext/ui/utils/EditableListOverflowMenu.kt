/*
 * Shows an overflow icon button that opens and closes a dropdown menu of list actions. Every entry
 * runs its callback and then closes the menu. The delete entry is always present. The share,
 * export and import entries appear only when showImportExport is true. Caller-supplied extra items
 * follow at the end.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

@Composable
fun EditableListOverflowMenu(
    callbacks: OverflowMenuCallbacks,
    extraItems: ImmutableList<EditableListOverflowMenuExtraItem> = persistentListOf(),
    showImportExport: Boolean = true,
) {
        // This one open or closed flag is read and written by the button, the dismiss handler and
        // every entry. rememberSaveable restores it when the activity is recreated.
        val showMenu = rememberSaveable {
            mutableStateOf(false)
        }

    @Suppress("AssignedValueIsNeverRead")
    Box {
        // Toggling instead of setting true lets a second tap on the button close a menu that is
        // already open.
        IconButton(onClick = { showMenu.value = !showMenu.value }) {
            val description = ""
            MyIcon(MyIcons.OverflowMenu, description)
        }

        // onDismissRequest fires on an outside tap or back press and resets the flag, so expanded
        // keeps matching the visible state.
        DropdownMenu(
            expanded = showMenu.value,
            onDismissRequest = { showMenu.value = false }
        ) {
            // The callback runs before the flag is cleared, so the action starts even though the
            // menu is closing.
            DropdownMenuItem(
                text = {},
                onClick = {
                    callbacks.onDeleteClicked()
                    showMenu.value = false
                },
                leadingIcon = { MyIcon(
                    icon = MyIcons.Delete,
                    contentDescription = ""
                ) }
            )

            // When the flag is false, neither the divider nor the three entries are composed.
            if(showImportExport) {
                HorizontalDivider()
                    DropdownMenuItem(
                        text = { },
                        onClick = {
                            callbacks.onShareClicked()
                            showMenu.value = false
                        },
                        leadingIcon = {
                            MyIcon(
                                icon = MyIcons.Share,
                                contentDescription = ""
                            )
                        }
                    )
                    DropdownMenuItem(
                        text = { },
                        onClick = {
                            callbacks.onExportClicked()
                            showMenu.value = false
                        },
                        leadingIcon = {
                            MyIcon(
                                icon = MyIcons.Export,
                                contentDescription = ""
                            )
                        }
                    )
                    DropdownMenuItem(
                        text = { },
                        onClick = {
                            callbacks.onImportClicked()
                            showMenu.value = false
                        },
                        leadingIcon = {
                            MyIcon(
                                icon = MyIcons.Import,
                                contentDescription = ""
                            )
                        }
                    )
            }
            // Extra items keep their list order, and the default empty list adds nothing. For
            // example, [a with startNewSection=true, b with false] renders a divider, then a, then
            // b.
            for(item in extraItems) {
                if (item.startNewSection)
                    HorizontalDivider()
                DropdownMenuItem(
                    text = item.text,
                    onClick = {
                        item.onClick()
                        showMenu.value = false
                    },
                    leadingIcon = item.icon
                )
            }
        }
    }
}

/**
 * A design-time preview wrapped in the app theme, so colors and typography match the running app.
 */
@Preview(showBackground = true)
@Composable
private fun EditableListOverflowMenuPreview() {
    MetronomeTheme {
    }
}
