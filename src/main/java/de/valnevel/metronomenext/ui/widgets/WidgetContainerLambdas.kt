/*
 * Holds composable lambdas used as slot content for WidgetContainer. They are icon and text pieces
 * loaded from drawable and string resources, plus a sample title and padded content. Each lambda
 * is stored once in an object field, so every caller gets the same instance rather than a new
 * lambda per composition. containerPreview combines them into a WidgetContainer whose expansion
 * lives in remembered local state.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.R

internal object WidgetContainerLambdas {

    /**
     * contentDescription is null, so accessibility services treat this icon as decorative and
     * announce nothing for it.
     */
    internal val moreVertIcon: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.more_vert_24px),
            contentDescription = null
        )
    }

    internal val deleteText: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        Text(stringResource(R.string.delete))
    }

    /**
     * The description is a fixed literal rather than a string resource, so it reads the same in
     * every locale. The minimize and maximize icons do the same.
     */
    internal val deleteIcon: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.delete_24px),
            contentDescription = "delete"
        )
    }

    internal val minimizeText: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Text(stringResource(R.string.minimize))
    }

    internal val minimizeIcon: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_minimize),
            contentDescription = "minimize"
        )
    }

    internal val maximizeText: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Text(stringResource(R.string.maximize))
    }

    internal val maximizeIcon: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.ic_maximize),
            contentDescription = "maximize"
        )
    }

    internal val moveUpText: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Text(stringResource(R.string.move_up))
    }

    internal val moveUpIcon: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        // The description comes from the same string resource as moveUpText, so the visible label
        // and the spoken description always match.
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.keyboard_arrow_up_24px),
            contentDescription = stringResource(R.string.move_up)
        )
    }

    internal val moveDownText: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Text(stringResource(R.string.move_down))
    }

    internal val moveDownIcon: @Composable (() -> Unit) = @Composable
            { // from: WidgetContainer
        Icon(
            imageVector = ImageVector.vectorResource(R.drawable.keyboard_arrow_down_24px),
            contentDescription = stringResource(R.string.move_down)
        )
    }

    /**
     * A fixed placeholder title, not taken from resources.
     */
    internal val titleText: @Composable (() -> Unit) = @Composable // from: WidgetContainer
            {
        Text("title")
    }

    /**
     * The caller supplies the insets, and the text applies them as padding, so it sits inside
     * whatever space they reserve. For example, PaddingValues(8.dp) insets it by 8 dp on each
     * side.
     */
    internal val contentText: @Composable ((PaddingValues) -> Unit) =
        @Composable { insets ->  // from: WidgetContainer
            Text("Hello world", modifier = Modifier.padding(insets))
        }

    internal val containerPreview: @Composable (() -> Unit) = @Composable {
        // remember keeps the flag across recompositions. It starts true, so the container first
        // appears expanded. Each onExpandedChanged call writes the new value here, which
        // recomposes the container with it.
        var expanded by remember { mutableStateOf(true) }
        // TopStart pins the container to the box's top-start corner, which is top-left in
        // left-to-right layouts.
        Box(contentAlignment = Alignment.TopStart) {
            // Only expansion is wired to state. The delete callback does nothing, so that action
            // has no effect here.
            WidgetContainer(
                modifier = Modifier
                    .padding(12.dp)
                    .fillMaxWidth(),
                expanded = expanded,
                onExpandedChanged = { expanded = it },
                onDeleteClicked = { },
                title = titleText,
                content = contentText
            )
        }
    }
}
