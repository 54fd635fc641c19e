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
    @Suppress("unused")
    internal val `lambda$1357745223`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.close_24px),
            contentDescription = "close"
        )
    }

    @Suppress("unused")
    internal val `lambda$-741757712`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.arrow_back_24px),
            contentDescription = "back"
        )
    }

    @Suppress("unused")
    internal val `lambda$1082453953`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.keyboard_arrow_up_24px),
            contentDescription = "move up"
        )
    }

    @Suppress("unused")
    internal val `lambda$307704554`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.keyboard_arrow_down_24px),
            contentDescription = "move down"
        )
    }

    @Suppress("unused")
    internal val `lambda$1124417670`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.add_24px),
            contentDescription = "create new sound bank"
        )
    }

    @Suppress("unused")
    internal val `lambda$1639814729`: @Composable () -> Unit = {

    }

    /**
     * The state is remembered so SoundBankScreen gets the same object on every recomposition, not
     * a new one with its state reset.
     */
    @Suppress("unused")
    internal val `lambda$-166239836`: @Composable () -> Unit = {
        val state = remember { SoundBankScreenTestState() }
        SoundBankScreen(state = state)
    }
}

@Composable internal fun ClearIcon() = SoundBankScreenLambdas.`lambda$1357745223`()
@Composable internal fun NavigateUpIcon() = SoundBankScreenLambdas.`lambda$-741757712`()
@Composable internal fun MoveUpIcon() = SoundBankScreenLambdas.`lambda$1082453953`()
@Composable internal fun MoveDownIcon() = SoundBankScreenLambdas.`lambda$307704554`()
@Composable internal fun AddIcon() = SoundBankScreenLambdas.`lambda$1124417670`()
@Composable internal fun SoundBankSupportingText() = SoundBankScreenLambdas.`lambda$1639814729`()
@Composable internal fun SoundBankScreenPreviewContent() = SoundBankScreenLambdas.`lambda$-166239836`()
