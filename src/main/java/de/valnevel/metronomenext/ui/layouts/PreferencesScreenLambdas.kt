/*
 * Provides the settings screen's title, back icon, section headers and dividers as shared
 * composable lambdas, plus a sample screen on test data holders. The headers and dividers are
 * LazyItemScope extensions, so a lazy list can take them as item content. They are declared in the
 * order basic, visualization, speed selection, vibration and others, with a divider after each
 * header except the last. The sample passes all three holders and a full-size modifier to
 * PreferencesScreen.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.resources.SettingsDataTest
import de.valnevel.metronomenext.resources.SoundsDataTest
import de.valnevel.metronomenext.ui.preferences.Section

/**
 * Holds composable lambdas that capture nothing as single shared instances. The ones with a
 * LazyItemScope receiver can be used directly as item content in a lazy list.
 */
object PreferencesScreenLambdas {
    /**
     * A plain () -> Unit, unlike the section lambdas, so it fits a slot without a receiver, such
     * as a top bar title.
     */
    @Suppress("unused")
    internal val settingsTitle: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings))
    }

    /**
     * The description "back" is a fixed string, while the title above comes from resources.
     */
    @Suppress("unused")
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.arrow_back_24px),
            contentDescription = "back"
        )
    }

    /**
     * Section headers and dividers alternate. Each header reads its label from string resources
     * when it composes, so it follows the current locale and configuration.
     */
    @Suppress("unused")
    internal val sectionBasic: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.basic))
    }

    /**
     * The divider lambdas have identical bodies but are separate values, one for the position
     * after each section.
     */
    @Suppress("unused")
    internal val dividerAfterBasic: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val sectionVisualization: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.visualization))
    }

    @Suppress("unused")
    internal val dividerAfterVisualization: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val sectionSpeedSelection: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.speed_selection))
    }

    @Suppress("unused")
    internal val dividerAfterSpeedSelection: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val sectionVibration: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.vibration))
    }

    @Suppress("unused")
    internal val dividerAfterVibration: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    /**
     * There is no divider value after sectionOthers, the last header declared.
     */
    @Suppress("unused")
    internal val sectionOthers: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.others))
    }

    /**
     * Each test data holder is remembered separately, so all three keep their identity across
     * recompositions. The screen therefore keeps working on the same objects it may have changed.
     */
    @Suppress("unused")
    internal val preferencesScreenPreview: @Composable () -> Unit = {
        val settingsData = remember { SettingsDataTest() }
        val metronomeData = remember { MetronomeDataTest() }
        val soundsData = remember {
            // Built inside remember like the other two, so a new SoundsDataTest is created only on
            // the first composition.
            SoundsDataTest()
        }
        PreferencesScreen(
            settingsData = settingsData,
            metronomeData = metronomeData,
            soundsData = soundsData,
            modifier = Modifier.fillMaxSize())
    }
}
