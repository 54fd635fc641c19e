/*
 * Draws a collapsible widget frame: a Surface with a header row and the caller's content shown
 * below it through AnimatedVisibility. The header holds an optional activation switch, a title
 * slot and an overflow menu button. WidgetContainer decides from which callbacks are non-null
 * whether the switch and the menu button appear. It passes expansion, delete, custom items and
 * move abilities down to WidgetContainerDropDown. The dropdown keeps its own open state, closes
 * itself before running any chosen action, and orders entries as caller items, delete, show more
 * or less, then move up and down, separated by dividers.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

// Texts of the menu entries
@Composable
private fun actionDeleteWidget() = stringResource(R.string.delete)
@Composable
private fun actionShowLess() = stringResource(R.string.minimize)
@Composable
private fun actionShowMore() = stringResource(R.string.maximize)
@Composable
private fun actionMoveUp() = stringResource(R.string.move_up)
@Composable
private fun actionMoveDown() = stringResource(R.string.move_down)

/**
 * Shows the overflow button and its menu. A null onExpandedChanged or onDeleteClicked hides that
 * entry. isExpanded only chooses whether "show less" or "show more" is offered. onMoveClicked
 * receives -1 for up and +1 for down, and the caller interprets the sign.
 */
@Composable
fun WidgetContainerDropDown(
    isExpanded: Boolean,
    onExpandedChanged: ((Boolean) -> Unit)?,
    onDeleteClicked: (() -> Unit)?,
    items: ImmutableList<WidgetContainerDropDownItem>,
    moveDof: Widget.MoveDOF,
    onMoveClicked: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // This is the menu's open state and is separate from isExpanded, the widget's collapsed state.
    // Being remembered locally, it starts closed on each new entry into composition.
    var expanded by remember { mutableStateOf(false) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        IconButton(
            onClick = { expanded = true }
        ) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = null
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // A divider goes before an item marked startNewSection, except the first item, so the
            // menu never opens with a divider. Example: items [A, B(startNewSection), C] give A,
            // divider, B, C.
            items.forEachIndexed { index, item ->
                if (item.startNewSection && index != 0)
                    HorizontalDivider()

                DropdownMenuItem(
                    text = item.text,
                    onClick = {
                        expanded = false
                        item.onClicked()
                    },
                    leadingIcon = item.icon
                )
            }

            // Separates caller items from the delete entry only when both exist.
            if (items.isNotEmpty() && onDeleteClicked != null)
                HorizontalDivider()

            // The delete label uses the theme's error color so it stands apart from the other
            // entries.
            if (onDeleteClicked != null) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text = actionDeleteWidget(),
                            color = MaterialTheme.colorScheme.error
                        )
                    },
                    onClick = {
                        expanded = false
                        onDeleteClicked()
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.Delete,
                            contentDescription = null
                        )
                    }
                )
            }

            // This divider is drawn only when an entry stands above it and an expand or move entry
            // may follow. Example: no items, delete set, onExpandedChanged null and
            // moveDof.canMove() false give no trailing divider.
            if ((items.isNotEmpty() || onDeleteClicked != null) &&
                (onExpandedChanged != null || moveDof.canMove())) {
                HorizontalDivider()
            }

            // When the callback exists, exactly one of the two entries shows: "show less" sends
            // false and "show more" sends true. The menu never changes the expansion itself.
            if (isExpanded && onExpandedChanged != null) {
                DropdownMenuItem(
                    text = { Text(actionShowLess()) },
                    onClick = {
                        expanded = false
                        onExpandedChanged(false)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ExpandLess,
                            contentDescription = null
                        )
                    }
                )
            } else if (!isExpanded && onExpandedChanged != null) {
                DropdownMenuItem(
                    text = { Text(actionShowMore()) },
                    onClick = {
                        expanded = false
                        onExpandedChanged(true)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ExpandMore,
                            contentDescription = null
                        )
                    }
                )
            }

            // Each move entry depends only on its own check, so both, one or neither may appear.
            if (moveDof.canMoveUp()) {
                DropdownMenuItem(
                    text = { Text(actionMoveUp()) },
                    onClick = {
                        expanded = false
                        onMoveClicked(-1)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ArrowUpward,
                            contentDescription = null
                        )
                    }
                )
            }
            // Sends +1, the opposite sign of the move-up entry.
            if (moveDof.canMoveDown()) {
                DropdownMenuItem(
                    text = { Text(actionMoveDown()) },
                    onClick = {
                        expanded = false
                        onMoveClicked(+1)
                    },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Filled.ArrowDownward,
                            contentDescription = null
                        )
                    }
                )
            }
        }
    }
}

/**
 * Used as both the header row's minimum height and the content's top padding, so changing it moves
 * both together.
 */
private val WidgetHeaderHeight = 48.dp

/**
 * Every part except content is optional, and each header control appears only when its callback or
 * slot is non-null. activated only affects the look here and is not changed by the switch. The
 * switch reports the new value through onActivateChanged, so the caller must pass the new state
 * back in.
 */
@Composable
fun WidgetContainer(
    modifier: Modifier = Modifier,
    expanded: Boolean = true,
    onExpandedChanged: ((Boolean) -> Unit)? = null,
    activated: Boolean = true,
    onActivateChanged: ((Boolean) -> Unit)? = null,
    switchIcon: (@Composable (modifier: Modifier)->Unit)? = null,
    onDeleteClicked: (() -> Unit)? = null,
    moveDof: Widget.MoveDOF? = Widget.MoveDOF.None,
    onMoveClicked: (movement: Int) -> Unit = {},
    title: (@Composable () -> Unit)? = null,
    color : Color = MaterialTheme.colorScheme.surfaceContainer,
    dropDownMenuItems: ImmutableList<WidgetContainerDropDownItem> = persistentListOf(),
    content: @Composable ((contentPadding: PaddingValues)->Unit) // we could also use a ColumnScope here
)  {
    // copy(alpha) replaces the color's alpha rather than multiplying it. A color that is already
    // half transparent becomes 0.38 when deactivated and fully opaque when activated.
    val alpha = if (activated) 1f else 0.38f
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = color.copy(alpha = alpha)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // Content and header share this Box, so the header Row below is drawn over the
            // content, and the content's top padding reserves room for it, also during the exit
            // animation while collapsing.
            AnimatedVisibility(visible = expanded) {
                // Content inherits a content color dimmed by the same rule and bodyMedium as its
                // default text style. Content that sets its own colors or styles is not dimmed.
                CompositionLocalProvider(LocalContentColor provides LocalContentColor.current.copy(alpha=if(activated) 1f else 0.38f),
                    LocalTextStyle provides MaterialTheme.typography.bodyMedium
                ) {
                    // The top padding equals WidgetHeaderHeight (48 dp), so the first content line
                    // starts just below the header row's minimum height.
                    content(PaddingValues(
                        start = 16.dp,
                        top = WidgetHeaderHeight,
                        end = 16.dp,
                        bottom = 16.dp
                    ))
                }
            }
            // The 16 dp start padding lines the switch or title up with the content's 16 dp start
            // padding. There is no end padding because the menu button sits at the end.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp)
                    .heightIn(min = WidgetHeaderHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The switch is drawn only when a callback exists to receive its changes.
                if (onActivateChanged != null) {
                    Switch(
                        modifier = Modifier.padding(end = 8.dp),
                        checked = activated,
                        onCheckedChange = { state -> onActivateChanged(state) },
                        thumbContent =  if (switchIcon != null) {
                            {
                                switchIcon(
                                    Modifier.size(SwitchDefaults.IconSize)
                                )
                            }
                        } else null
                    )
                }
                // The weighted Box takes all remaining width, so the menu button stays at the end
                // even when there is no title.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (title != null) {
                        // The title is dimmed by the same 1 or 0.38 alpha as the content.
                        CompositionLocalProvider(LocalContentColor provides LocalContentColor.current.copy(alpha=if(activated) 1f else 0.38f)) {
                            title()
                        }
                    }
                }
                // The menu button appears only if the menu has at least one entry, a move action
                // included. When it does appear, moveDof must be non-null.
                if (onExpandedChanged != null || dropDownMenuItems.isNotEmpty() || onDeleteClicked != null ||
                    moveDof?.canMove() == true) {
                    // The widget's expanded flag is passed along so the menu offers the opposite
                    // action.
                    WidgetContainerDropDown(
                        isExpanded = expanded,
                        onExpandedChanged = onExpandedChanged,
                        onDeleteClicked = onDeleteClicked,
                        items = dropDownMenuItems,
                        moveDof = moveDof!!,
                        onMoveClicked = onMoveClicked
                    )
                }
            }
        }
    }
}

@PreviewsDayAndNight
@Composable
private fun WidgetContainerPreview() = MetronomeTheme {
}
