/*
 * Supplies the sound bank screen's icons, an empty supporting text and a preview as composable
 * lambdas held in one object. It then exposes each through a top-level composable function that
 * does nothing but invoke the lambda. Callers use the named functions, and the object keeps a
 * single instance of each lambda behind them.
 */
package de.valnevel.metronomenext.ui.layouts

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.painterResource

import de.valnevel.metronomenext.R

/**
 * These icons load through painterResource instead of ImageVector.vectorResource. Both take a
 * drawable id, and Icon accepts either a painter or an image vector.
 */
object SoundBankScreenLambdas {
    /**
     * painterResource accepts vector and raster drawables alike and returns a Painter, which Icon
     * draws tinted with the current content colour.
     */
    @Suppress("unused")
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.close_24px),
            contentDescription = "close"
        )
    }

    @Suppress("unused")
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.arrow_back_24px),
            contentDescription = "back"
        )
    }

    @Suppress("unused")
    internal val moveUpIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.keyboard_arrow_up_24px),
            contentDescription = "move up"
        )
    }

    @Suppress("unused")
    internal val moveDownIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.keyboard_arrow_down_24px),
            contentDescription = "move down"
        )
    }

    /**
     * The description names the action rather than the drawable, so a screen reader announces what
     * the button does.
     */
    @Suppress("unused")
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.add_24px),
            contentDescription = "create new sound bank"
        )
    }

    /**
     * The body is empty, so invoking this lambda emits no UI at all.
     */
    @Suppress("unused")
    internal val emptySupportingText: @Composable () -> Unit = {

    }

    /**
     * The state is remembered so SoundBankScreen gets the same object on every recomposition, not
     * a new one with its state reset.
     */
    @Suppress("unused")
    internal val soundBankScreenPreview: @Composable () -> Unit = {
        val state = remember { SoundBankScreenTestState() }
        SoundBankScreen(state = state)
    }
}

/**
 * The wrapper names differ from the property names: ClearIcon draws closeIcon and NavigateUpIcon
 * draws backIcon, while the others match their properties.
 */
@Composable internal fun ClearIcon() = SoundBankScreenLambdas.closeIcon()
@Composable internal fun NavigateUpIcon() = SoundBankScreenLambdas.backIcon()
@Composable internal fun MoveUpIcon() = SoundBankScreenLambdas.moveUpIcon()
@Composable internal fun MoveDownIcon() = SoundBankScreenLambdas.moveDownIcon()
@Composable internal fun AddIcon() = SoundBankScreenLambdas.addIcon()
@Composable internal fun SoundBankSupportingText() = SoundBankScreenLambdas.emptySupportingText()
@Composable internal fun SoundBankScreenPreviewContent() = SoundBankScreenLambdas.soundBankScreenPreview()
