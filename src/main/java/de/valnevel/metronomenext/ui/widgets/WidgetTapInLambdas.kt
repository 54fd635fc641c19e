package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import de.valnevel.metronomenext.R

internal val tapInSettingsTitle: @Composable (() -> Unit)? =
  @Composable { Text(stringResource(R.string.settings)) }
internal val tapInSettingsIcon: @Composable (() -> Unit)? =
  @Composable { Icon(painterResource(R.drawable.settings_24px), contentDescription = null) }
/**
 * The preview uses key 0 and effectKey 0; remember keeps the same WidgetTapIn instance across
 * recompositions instead of building a new one.
 */
internal val tapInPreview: @Composable (() -> Unit)? =
  @Composable { WidgetTest(remember( {
    WidgetTapIn(
      key = 0L,
      effectKey = 0L,
    )
  })) }
