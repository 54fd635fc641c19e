/*
 * Supplies the volume widget's icon, which applies the modifier passed to it, and a preview. The
 * preview remembers a WidgetVolume with key and effectKey 0 and draws it through WidgetTest with
 * test data.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

internal val volumeIcon: @Composable ((switchModifier: Modifier) -> Unit)? =
  @Composable {
      switchModifier: Modifier ->
    Icon(ImageVector.vectorResource(R.drawable.ic_volume_up), contentDescription = "set volume", modifier = switchModifier)
  }

internal val volumePreview: @Composable (() -> Unit)? = @Composable
{ WidgetTest(remember( { WidgetVolume(key = 0L, effectKey = 0L) })) }
