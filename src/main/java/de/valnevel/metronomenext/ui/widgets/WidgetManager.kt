/*
 * Renders the user's widget list as a lazy staggered grid whose column count follows the screen
 * orientation. The list comes from a state flow on UIData, collected with lifecycle awareness, so
 * each new emission recomposes the grid. Each widget draws itself through its own Draw method. It
 * receives the shared data holders, the navigation callback and a set of allowed move directions
 * computed from its position in the list.
 */
package de.valnevel.metronomenext.ui.widgets

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.itemsIndexed
import androidx.compose.foundation.lazy.staggeredgrid.rememberLazyStaggeredGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * Scroll state and content padding are hoisted so the caller can keep the scroll position and
 * inset the grid. onNavigateClicked is passed unchanged to every widget, and the widget chooses
 * which route object to send through it.
 */
@Composable
fun WidgetManager(
    uiData: UIData,
    metronomeData: MetronomeData,
    playerData: PlayerData,
    settingsData: SettingsData,
    scenesData: ScenesData,
    modifier: Modifier = Modifier,
    lazyListState: LazyStaggeredGridState = rememberLazyStaggeredGridState(),
    contentPadding: PaddingValues = PaddingValues(0.dp),
    onNavigateClicked: (Any) -> Unit = {},
) {
    // Reading the local configuration makes a change of orientation recompose the grid, which
    // switches between one and two columns.
    val configuration = LocalConfiguration.current
    val widgetList by uiData.widgets.collectAsStateWithLifecycle()

    LazyVerticalStaggeredGrid(
        // two columns in landscape, one otherwise
        columns = StaggeredGridCells.Fixed(
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                2 else 1
        ),
        state = lazyListState,
        modifier = modifier,
        verticalItemSpacing = 4.dp,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        contentPadding = contentPadding,
    ) {
        // Items are keyed by widget.key, so keys must be unique within the list; the key lets
        // animateItem animate moves and lets a widget keep its remembered state when its index
        // changes. Move rules come from the index compared with widgetList.size. With size 4,
        // index 0 may only move down, index 1 may move both ways, index 2 may only move up, and
        // index 3 may move neither way.
        itemsIndexed(widgetList.widgets, key = { _, widget -> widget.key }) { index, widget ->
            widget.Draw(
                metronomeData = metronomeData, playerData = playerData, settingsData = settingsData,
                scenesData = scenesData, uiData = uiData, onNavigateClicked = onNavigateClicked,
                moveDof = Widget.generateMoveDof(
                    canMoveUp = index > 0 && index != widgetList.size - 1,
                    canMoveDown = index < widgetList.size - 2
                ),
                modifier = Modifier.fillMaxWidth().animateItem()
            )
        }
    }
}

@Composable
private fun WidgetManagerTest() {
    MetronomeTheme {

    }
}
