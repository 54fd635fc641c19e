/*
 * Defines composable lambdas used as slot content. Text labels are read from string resources, and
 * icons for new scene, save and save as are built from vector drawables. Also here are an empty
 * padded content and two previews that pass a remembered WidgetScene to WidgetTest with true or
 * false.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

internal val newSceneText: @Composable () -> Unit = {
    Text(stringResource(R.string.new_scene))
}

/**
 * The contentDescription is a fixed literal, not a string resource, so it stays the same in every
 * locale.
 */
internal val newSceneIcon: @Composable () -> Unit = {
    Icon(
        ImageVector.vectorResource(R.drawable.add_circle_24px),
        contentDescription = "new scene"
    )
}

internal val saveText: @Composable () -> Unit = {
    Text(stringResource(R.string.save))
}

internal val saveIcon: @Composable () -> Unit = {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_save),
        contentDescription = "save"
    )
}

internal val saveAsText: @Composable () -> Unit = {
    Text(stringResource(R.string.save_as))
}

internal val saveAsIcon: @Composable () -> Unit = {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_save_as),
        contentDescription = "save as"
    )
}

/**
 * Draws the same drawable and description as saveIcon.
 */
internal val saveButtonIcon: @Composable () -> Unit = {
    Icon(
        ImageVector.vectorResource(R.drawable.ic_save),
        contentDescription = "save"
    )
}

// Content that ignores its padding and draws nothing
internal val emptyPaddedContent: @Composable (PaddingValues) -> Unit = {
}

/**
 * Same as sceneCollapsedPreview except for passing true to WidgetTest; each keeps its own
 * WidgetScene.
 */
internal val sceneExpandedPreview: @Composable () -> Unit = {
    val widgetScene = remember {
        WidgetScene(0L)
    }
    WidgetTest(
        widgetScene,
        true,
    )
}

/**
 * remember keeps one WidgetScene per call site, so recomposition passes WidgetTest the same
 * instance instead of a fresh one.
 */
internal val sceneCollapsedPreview: @Composable () -> Unit = {
    val widgetScene = remember {
        WidgetScene(0L)
    }
    WidgetTest(
        widgetScene,
        false,
    )
}
