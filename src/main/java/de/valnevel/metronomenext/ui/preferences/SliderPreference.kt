/*
 * Renders a settings row as a Material 3 ListItem with a title, a leading vector icon and an
 * optional summary with a slider beneath it. The caller owns the value: each drag is passed to
 * onValueChange, and the slider shows whatever value comes back in on recomposition. When enabled
 * is false, the text and icon are dimmed and the slider stops taking input.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlin.ranges.ClosedFloatingPointRange

/**
 * iconResource is loaded through ImageVector.vectorResource, so it must point to a vector
 * drawable. steps counts the stops strictly between the range ends, so 0f..10f with steps 9 snaps
 * to 11 whole-number positions, and steps 0 gives a continuous slider.
 */
@Composable
fun SliderPreference(
    title: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
    @DrawableRes iconResource: Int,
    modifier: Modifier = Modifier,
    summary: String? = null,
    enabled: Boolean = true
) {
    ListItem(
        headlineContent = {
            Text(
                text = title,
                color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(
                    alpha = 0.38f
                )
            )
        },
        modifier = modifier,
        supportingContent = if (summary != null) {
            {
                // The slider sits inside the supporting content, so it appears only when
                // summary is non-null.
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Each disabled part uses the current content color at 0.38 alpha, so the
                    // title, summary and icon fade by the same amount.
                    Text(
                        text = summary,
                        color = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(
                            alpha = 0.38f
                        )
                    )
                    // The slider does not keep its own value, so a caller that ignores
                    // onValueChange leaves the thumb fixed at value.
                    Slider(
                        value = value,
                        onValueChange = onValueChange,
                        enabled = enabled,
                        valueRange = valueRange,
                        steps = steps
                    )
                }
            }
        } else null,
        leadingContent = {
            Icon(
                imageVector = ImageVector.vectorResource(id = iconResource),
                contentDescription = null, tint = if (enabled) LocalContentColor.current else LocalContentColor.current.copy(
                    alpha = 0.38f
                )
            )
        }
    )
}

@Preview
@Composable
private fun SliderPreferencePreview() {
    // The theme wraps no content, so the preview shows an empty surface.
    MetronomeTheme {
    }
}
