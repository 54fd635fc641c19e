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
    @Suppress("unused")
    internal val `lambda$-2053479025`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.settings))
    }

    @Suppress("unused")
    internal val `lambda$1342353647`: @Composable () -> Unit = {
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
    internal val `lambda$-154574679`: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.basic))
    }

    @Suppress("unused")
    internal val `lambda$1646882702`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val `lambda$-1915909139`: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.visualization))
    }

    @Suppress("unused")
    internal val `lambda$-451558229`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val `lambda$280617226`: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.speed_selection))
    }

    @Suppress("unused")
    internal val `lambda$-1057410482`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val `lambda$-713322130`: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.vibration))
    }

    @Suppress("unused")
    internal val `lambda$-325235027`: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider()
    }

    @Suppress("unused")
    internal val `lambda$406940428`: @Composable LazyItemScope.() -> Unit = {
        Section(label = stringResource(id = R.string.others))
    }

    /**
     * Each test data holder is remembered separately, so all three keep their identity across
     * recompositions. The screen therefore keeps working on the same objects it may have changed.
     */
    @Suppress("unused")
    internal val `lambda$-1728165942`: @Composable () -> Unit = {
        val settingsData = remember { SettingsDataTest() }
        val metronomeData = remember { MetronomeDataTest() }
        val soundsData = remember {
            SoundsDataTest()
        }
        PreferencesScreen(
            settingsData = settingsData,
            metronomeData = metronomeData,
            soundsData = soundsData,
            modifier = Modifier.Companion.fillMaxSize())
    }
}
