/*
 * Holds two composable lambdas: a title showing the rhythm string resource, and a preview handing
 * a remembered WidgetRhythm to WidgetTest.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import de.valnevel.metronomenext.R

internal val rhythmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.rhythm))
}

internal val rhythmPreview: @Composable () -> Unit = {
    val widgetRhythm = remember {
        // remember builds this once, so recomposition reuses the same instance.
        WidgetRhythm(0L)
    }
    WidgetTest(widgetRhythm)
}
