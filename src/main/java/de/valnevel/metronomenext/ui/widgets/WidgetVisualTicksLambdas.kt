/*
 * Supplies the title text, flash icon and preview composables for the tick visualization widget.
 * The preview remembers a WidgetVisualTicks with key 0, so recompositions reuse it, and draws it
 * through WidgetTest.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

internal val visualTicksTitle: @Composable (() -> Unit)? =
  @Composable { Text(stringResource(R.string.tick_visualization)) }
internal val visualTicksIcon: @Composable (() -> Unit)? =
  @Composable { Icon(ImageVector.vectorResource(R.drawable.ic_flash), contentDescription = null) }
internal val visualTicksPreview: @Composable (() -> Unit)? =
  @Composable { WidgetTest(remember( { WidgetVisualTicks(key = 0L) })) }
