/*
 * Shows a dialog in which the user types a name for a scene, with the title and icon chosen by
 * whether the scene is being saved, edited or copied. The scene is held in saveable state as JSON,
 * and the name field starts out holding that scene's title. Confirming with the button or the
 * keyboard's Done action passes a copy of the scene to onSetScene, with only the title replaced by
 * the typed text. Private previews render the dialog once for each option.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.widgets.WidgetList
import kotlinx.coroutines.android.awaitFrame
import kotlinx.serialization.json.Json

/**
 * Lets the user enter the name of a scene, and reports the scene with that name through
 * onSetScene.
 */
@Composable
fun SceneNameDialog(
    onSetScene: (newScene: Scene) -> Unit,
    onClose: () -> Unit,
    initialScene: Scene,
    sceneNameDialogOption: SceneNameDialogOption,
    modifier: Modifier = Modifier
)
{
    // The scene is saved as a JSON string through Scene.serializer and decoded again on restore,
    // so it survives recreation of the activity. initialScene is read only on the first
    // composition, so later changes to that argument are not picked up.
    val sceneString = rememberSaveable(
        saver = Saver<MutableState<Scene>, String>(
            save = {
                Json.encodeToString(Scene.serializer(), it.value)
            },
            restore = {
                mutableStateOf(Json.decodeFromString(Scene.serializer(), it))
            }
        )
    ) {
        mutableStateOf(initialScene)
    }
    // The field is seeded from the scene's title, with a collapsed selection at its end so the
    // cursor sits after the last character. For example, "some name" has length 9, which gives
    // TextRange(9). TextFieldValue.Saver keeps both the text and the cursor across recreation.
    val name = rememberSaveable(stateSaver = TextFieldValue.Saver) {
        mutableStateOf(TextFieldValue(
            text = sceneString.value.title,
            selection = TextRange(sceneString.value.title.length)
        ))
    }
    val focusRequester = remember { FocusRequester() }
    // Request focus only after the first frame, when the text field is attached.
    LaunchedEffect(focusRequester) {
        awaitFrame()
        focusRequester.requestFocus()
    }
    // Because this when is used as an expression, it must cover every SceneNameDialogOption. A new
    // option therefore needs a branch here and another in iconRes below.
    val titleRes = when (sceneNameDialogOption) {
        SceneNameDialogOption.Save -> R.string.save_scene
        SceneNameDialogOption.Edit -> R.string.edit_scene
        SceneNameDialogOption.Copy -> R.string.copy_scene
    }
    val positiveButtonRes = R.string.save
    val negativeButtonRes = R.string.abort

    val iconRes = when (sceneNameDialogOption) {
        SceneNameDialogOption.Save -> R.drawable.ic_save
        SceneNameDialogOption.Edit -> R.drawable.edit_24px
        SceneNameDialogOption.Copy -> R.drawable.ic_copy
    }

    // Every field of the scene except the title is kept, including its key. An empty field yields
    // an empty title, and this callback calls only onSetScene, not onClose.
    val onPositiveButtonClicked = {
        onSetScene(sceneString.value.copy(
            title = name.value.text))
    }

    MetronomeDialog(
        title = titleRes,
        modifier = modifier,
        icon = iconRes,
        confirmText = positiveButtonRes,
        negativeButtonText = negativeButtonRes,
        onConfirm = onPositiveButtonClicked,
        onDismiss = onClose,
    ) {
        // The Done action on the keyboard runs the same callback as the positive button. Either
        // way, the dialog confirms the current text.
        TextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier
                .focusRequester(focusRequester),
            label = { Text(stringResource(id = R.string.scene_name)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Text,
                imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(
                onDone = { onPositiveButtonClicked() }
            ),
            trailingIcon = {
                IconButton(
                    onClick = { name.value = TextFieldValue("")}
                ) {
                    // contentDescription is null, so accessibility services give no label for the
                    // clear button.
                    Icon(
                        modifier = Modifier.size(24.dp),
                        imageVector = ImageVector.vectorResource(id = R.drawable.clear_24px),
                        contentDescription = null
                    )
                }
            }
        )
    }
}

/**
 * Wraps the dialog in the app theme with a fixed sample scene, so that each preview differs only
 * in its option.
 */
@Composable
private fun SceneNameDialogPreview(option: SceneNameDialogOption)
{
    MetronomeTheme {
        val scene = Scene(title = "some name",
            noteDuration = NoteDuration.Quarter,
            bpm = 123f,
            rhythm = MultipleNoteLists(),
            effects = MixerEffectList(),
            widgets = WidgetList(),
            key = 1L)
        SceneNameDialog(
            onSetScene = {},
            onClose = {},
            initialScene = scene,
            sceneNameDialogOption = option)
    }
}
/**
 * There is one preview for each SceneNameDialogOption, so that each title and icon can be checked.
 */
@Composable
@Preview
private fun SaveNewSceneDialogPreview()
{
    SceneNameDialogPreview(SceneNameDialogOption.Save)
}
@Composable
@Preview
private fun EditSceneDialogPreview()
{
    SceneNameDialogPreview(SceneNameDialogOption.Edit)
}
@Composable
@Preview
private fun CopySceneDialogPreview()
{
    SceneNameDialogPreview(SceneNameDialogOption.Copy)
}
