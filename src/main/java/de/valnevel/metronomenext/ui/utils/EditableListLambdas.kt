/*
 * Supplies two composable lambdas for a lazy editable list: a trailing item and the per-item
 * content. The spacer runs in a LazyItemScope and takes the height of the bottom system-bar
 * insets, so the last entry can scroll clear of those bars. The content lambda gets an item, its
 * EditableListItemInfo and a caller modifier, and draws the title in a padded row.
 */
package de.valnevel.metronomenext.ui.utils

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item that keeps space below the list for the system bars
val bottomSystemBarsSpacer: @Composable (LazyItemScope.() -> Unit) =
    @Composable {
        // The height is zero where no bottom system bar is shown.
        Spacer(modifier = Modifier.windowInsetsBottomHeight(WindowInsets.systemBars))
    }

// Item content showing the title, colored by the selection state
val testItemContent: @Composable ((TestItem, EditableListItemInfo, Modifier) -> Unit) =
    @Composable { item, info, modifier ->
        Row(
            modifier = modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The color follows info.isSelected: error when selected, primary otherwise.
            Text(
                item.title,
                color = if (info.isSelected)
                    MaterialTheme.colorScheme.error
                else
                    MaterialTheme.colorScheme.primary
            )
        }
    }
