package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R

/** Internal use only. */
internal object WidgetStopPlaybackLambdas {
    /** Internal use only. */
    val stopIcon: @Composable (Modifier) -> Unit = { switchModifier: Modifier ->
        Icon(
            ImageVector.vectorResource(R.drawable.ic_stop),
            "stop",
            modifier = switchModifier,
        )
    }

    /** Internal use only. */
    val stopPlaybackText: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.stop_playback),
            modifier = Modifier.padding(end = 12.dp)
        )
    }

    /** Internal use only. */
    val stopPlaybackPreview: @Composable () -> Unit = {
        val widgetStopPlayback = remember { WidgetStopPlayback(0L, 0L) }
        WidgetTest(widgetStopPlayback)
    }
}
