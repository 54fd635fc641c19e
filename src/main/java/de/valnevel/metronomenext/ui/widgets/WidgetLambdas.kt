/*
 * Holds reusable composable lambdas, grouped into nested objects by widget. Some draw a
 * vector-resource icon or a button row, and the others are previews that build a sample widget or
 * test data. Each preview wraps construction in remember so the object survives recomposition. It
 * then hands the object to WidgetTest, or in the manager's case to WidgetManager with five test
 * data objects and 8 dp padding. As fields of objects, each lambda is created once and shared by
 * every caller.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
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
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.resources.PlayerDataTest
import de.valnevel.metronomenext.resources.ScenesDataTest
import de.valnevel.metronomenext.resources.SettingsDataTest
import de.valnevel.metronomenext.resources.UIDataTest

object WidgetLambdas {
  object WidgetAddEffectLambdas {
    /**
     * Runs in RowScope, so the icon and label sit side by side; the 8 dp start padding on the
     * label spaces it away from the icon.
     */
    val addEffectButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
          imageVector = ImageVector.vectorResource(
            R.drawable.add_24px
          ),
          contentDescription = "add effect"
        )
        Text(stringResource(R.string.add_effect),modifier=Modifier.padding(start
            = 8.dp))
      }

    val addEffectPreview: @Composable () -> Unit = {
        val effect = remember {
          // Built inside remember so recomposition reuses this widget instance instead of
          // constructing a new one on every pass.
          WidgetAddEffect(0)
        }
        WidgetTest(widget = effect)
      }
  }

  object WidgetManagerLambdas {
    val managerPreview: @Composable () -> Unit = {
        val metronomeTest = remember {
          // Each test data object is remembered on its own, so all five keep their state across
          // recompositions of the preview.
          MetronomeDataTest()
        }
        val playerTest = remember {
          PlayerDataTest()
        }
        val uiTest = remember {
          UIDataTest()
        }
        val settingsTest = remember {
          SettingsDataTest()
        }
        val scenesTest = remember {
          ScenesDataTest()
        }
        WidgetManager(
          uiData = uiTest,
          metronomeData = metronomeTest,
          playerData = playerTest,
          settingsData = settingsTest,
          scenesData = scenesTest,
          contentPadding = PaddingValues(8.dp)
        )
      }
  }

  object WidgetModifyBpmLambdas {
    /**
     * The caller supplies the modifier; it is passed positionally, which puts it in Icon's
     * modifier slot right after contentDescription.
     */
    val modifyBpmIcon: @Composable (Modifier) -> Unit = { switchModifier->
      Icon(
        imageVector = ImageVector.vectorResource(
          id = R.drawable.ic_ramp
        ),
        contentDescription = "modify bpm", switchModifier
      )
     }

    val modifyBpmPreview: @Composable () -> Unit = {
        val bpm = remember {
          // Same remember pattern as the add-effect preview, here with a two-argument constructor.
          WidgetModifyBpm(0, 0)
        }
        WidgetTest(widget = bpm)
      }
  }

  object WidgetPlayLambdas {
    val playPreview: @Composable () -> Unit = {
        val play = remember {
          WidgetPlay(0)
        }
        WidgetTest(widget = play)
      }
  }

  object WidgetRandomMuteLambdas {
    /**
     * Mirrors modifyBpmIcon, but passes the caller's modifier as a named argument.
     */
    val randomMuteIcon: @Composable (Modifier) -> Unit = { switchModifier->
      Icon(
        imageVector = ImageVector.vectorResource(
          id = R.drawable.ic_random_mute
        ),
        contentDescription = "random mute",
        modifier = switchModifier
      )
    }

    val randomMutePreview: @Composable () -> Unit = {
        val mute = remember {
          WidgetRandomMute(0, 0)
        }
        WidgetTest(widget = mute)
      }
  }
}
