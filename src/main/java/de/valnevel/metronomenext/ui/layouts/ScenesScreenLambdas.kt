/*
 * Reusable composable lambdas for the scenes screen: four Material icons loaded from vector
 * drawables, an empty-list text from a string resource, and a preview that wires ScenesScreen to
 * test data holders. Each lambda is a property of a singleton object, so it is created once and
 * callers pass the same instance every time instead of building a new lambda on each composition.
 * The icon lambdas share one shape and change only in drawable and description.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.PlayerDataTest

/**
 * These are shared lambdas that capture nothing. The icon ones differ only in drawable and in
 * contentDescription, which accessibility services announce.
 */
object ScenesScreenLambdas {
    /**
     * ImageVector.vectorResource is itself composable, so it can only run inside a composable
     * context like this lambda, and it loads the drawable when the lambda is invoked.
     */
    @Suppress("unused")
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.close_24px),
            contentDescription = "close"
        )
    }

    @Suppress("unused")
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.arrow_back_24px),
            contentDescription = "back"
        )
    }

    @Suppress("unused")
    internal val moveUpIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.keyboard_arrow_up_24px),
            contentDescription = "move up"
        )
    }

    @Suppress("unused")
    internal val moveDownIcon: @Composable () -> Unit = {
        Icon(
            imageVector = ImageVector.vectorResource(id = R.drawable.keyboard_arrow_down_24px),
            contentDescription = "move down"
        )
    }

    /**
     * stringResource resolves the text against the current configuration, so it follows the device
     * language and is read again when the configuration changes.
     */
    @Suppress("unused")
    internal val noSavedScenesText: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.currently_no_saved_scenes))
    }

    /**
     * The coroutine scope is obtained first because ScenesScreenDataTest needs it when it is
     * constructed. The scope is bound to this composition and is cancelled when the composition
     * leaves, which ends any work launched on it. remember keeps one data instance tied to that
     * scope.
     */
    @Suppress("unused")
    internal val scenesScreenPreview: @Composable () -> Unit = {
        val scope = rememberCoroutineScope()
        val scenesScreenData = remember { ScenesScreenDataTest(scope) }
        val playerData = remember { PlayerDataTest() }
        ScenesScreen(
            data = scenesScreenData,
            playerData = playerData
        )
    }
}
