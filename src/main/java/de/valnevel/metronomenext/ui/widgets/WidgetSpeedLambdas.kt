package de.valnevel.metronomenext.ui.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

/** Internal use only. */
internal object WidgetSpeedLambdas {
    /** Internal use only. */
    val speedChangingSensitivityText: @Composable () -> Unit = {
        Text(stringResource(R.string.speed_changing_sensitivity))
    }

    /** Internal use only. */
    val sensitivityIcon: @Composable () -> Unit = {
        Icon(ImageVector.vectorResource(R.drawable.ic_sensitivity), null)
    }

    /** Internal use only. */
    val speedText: @Composable AnimatedVisibilityScope.() -> Unit = {
        Text(stringResource(R.string.speed))
    }

    /** Internal use only. */
    val speedPreview: @Composable () -> Unit = {
        val widgetSpeed = remember { WidgetSpeed(0L) }
        WidgetTest(widgetSpeed)
    }
}
