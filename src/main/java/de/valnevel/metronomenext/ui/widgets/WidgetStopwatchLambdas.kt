package de.valnevel.metronomenext.ui.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

/** Internal use only. */
internal object WidgetStopwatchLambdas {
    /** Internal use only. */
    val stopwatchIcon: @Composable (Modifier) -> Unit = { switchModifier: Modifier ->
        Icon(
            ImageVector.vectorResource(R.drawable.timer_24px),
            "stop",
            modifier = switchModifier,
        )
    }

    /** Internal use only. */
    val stopwatchText: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(stringResource(R.string.stopwatch))
    }

    /** Internal use only. */
    val stopwatchPreview: @Composable () -> Unit = {
        val widgetStopwatch = remember { WidgetStopwatch(0L, 1L) }
        WidgetTest(widgetStopwatch)
    }
}
