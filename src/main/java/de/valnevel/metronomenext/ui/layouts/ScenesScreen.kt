/*
 * Connects the scenes list to ScenesScreenData and PlayerData. It collects their flows as
 * lifecycle-aware state, hands the editable list state to EditableList, and routes taps, menu
 * actions and bottom bar buttons back to data methods or to the caller's callbacks. Export and
 * import use activity-result launchers registered during composition. Share writes a JSON file to
 * the cache dir and sends it through a chooser. Playback state from PlayerData only decides where
 * each scene shows its position marker.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.ui.scenes.SceneControls
import de.valnevel.metronomenext.ui.scenes.SingleScene
import de.valnevel.metronomenext.ui.scenes.SingleSceneOptionsListener
import de.valnevel.metronomenext.ui.utils.EditableList
import de.valnevel.metronomenext.ui.utils.EditableListOverflowMenu
import de.valnevel.metronomenext.ui.utils.EditableListOverflowMenuExtraItem
import de.valnevel.metronomenext.ui.utils.OverflowMenuCallbacks
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.collections.immutable.persistentListOf
import java.io.File

/**
 * The list of scenes: a tap activates a scene, a long press selects it. The top bar clears and
 * moves the selection; its menu deletes, shares, exports and imports scenes (the selected ones, or
 * all if none is selected) and switches between the compact and detailed view. The bar below
 * opens the scenes' tick style and steps to the previous or next scene.
 * @param showEditOptions If false, scenes can't be edited or deleted and the tick style is fixed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScenesScreen(
    data: ScenesScreenData,
    playerData: PlayerData,
    modifier: Modifier = Modifier,
    onClose: () -> Unit = {},
    showEditOptions: Boolean = true,
    onEditScene: (Scene) -> Unit = {},
    onEditSceneCopy: (Scene) -> Unit = {},
    onEditTickVisualizationStyle: (TickBarStyle) -> Unit = {},
) {
    // Used by the launcher callbacks and menu actions for file access, toasts and starting
    // activities.
    val context = LocalContext.current
    // Remembered so the same host survives recomposition. EditableList receives it to show its
    // snackbars.
    val snackbarHostState = remember { SnackbarHostState() }
    // These calls pass no initial value, so the flows must be StateFlows, whose current value is
    // the first state.
    val scenes by data.editableList.editableList.collectAsStateWithLifecycle()
    val selectedItems by data.editableList.selectedItems.collectAsStateWithLifecycle()
    val compactView by data.compactViewEnabled.collectAsStateWithLifecycle()
    // These flows need an initial value. Until they emit, the tick style is Off and the previous
    // and next buttons are disabled.
    val tickBarStyle by data.tickBarStyle.collectAsStateWithLifecycle(TickBarStyle.Off)
    val hasPrevious by data.hasPrevious.collectAsStateWithLifecycle(false)
    val hasNext by data.hasNext.collectAsStateWithLifecycle(false)
    val beatCounter by playerData.beatCounter.collectAsStateWithLifecycle()
    val isPlaying by playerData.isPlaying.collectAsStateWithLifecycle()
    val playingSceneKey by playerData.currentlyPlayingSceneKey.collectAsStateWithLifecycle()
    val playingNote by playerData.currentlyPlayingNote.collectAsStateWithLifecycle()

    // the selected scenes in list order, or all scenes if none is selected
    fun scenesToSave() = data.editableList.selectedItems.value.let { selected ->
        data.editableList.editableList.value.filter { selected.isEmpty() || it.key in selected }
    }

    // CreateDocument takes the suggested file name as input and returns a null uri when the picker
    // is cancelled, in which case nothing is saved. scenesToSave runs when the result arrives, so
    // the selection at that moment decides what is written.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> if (uri != null) data.saveScenes(context, uri, scenesToSave()) }

    // OpenDocument takes the MIME types the picker offers; onImportClicked supplies them.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null)
            return@rememberLauncherForActivityResult
        // readFromFile returns a status and the scenes it could read, and the two are handled
        // separately below.
        val (status, newScenes) = SceneIO.readFromFile(context, uri)
        // On success, the toast gives the number of loaded scenes, using it both as the plural
        // quantity and as the format argument. Any other status goes to
        // toastPotentialFileCheckError.
        if (status == SceneIO.FileCheck.Ok)
            Toast.makeText(context, context.resources.getQuantityString(
                R.plurals.load_scenes, newScenes.size, newScenes.size), Toast.LENGTH_LONG).show()
        else
            SceneIO.toastPotentialFileCheckError(status, context, uri)
        // an incomplete file still gives the scenes which could be read
        if (newScenes.isNotEmpty())
            // The list is not cleared first; the read scenes go straight to appendItems.
            data.editableList.appendItems(newScenes)
    }

    // Created again on every recomposition. Each method reads the selection's current value when
    // it is called, not the value from composition time.
    val overflowCallbacks = object : OverflowMenuCallbacks {
        // deletes the selection, or all scenes if nothing is selected
        override fun onDeleteClicked() {
            if (data.editableList.selectedItems.value.isNotEmpty())
                data.editableList.deleteSelectedItems()
            else
                data.editableList.deleteAllItems()
        }

        // The file name suggested to the document picker.
        override fun onExportClicked() = exportLauncher.launch("scenes.json")

        // Besides JSON, files typed as plain text or generic binary can be picked. readFromFile
        // then reports through its status whether they hold scenes.
        override fun onImportClicked() =
            importLauncher.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))

        override fun onSettingsClicked() {}

        // the scenes go to a file in the cache dir, which the file provider hands out
        override fun onShareClicked() {
            // The same choice as export: the selected scenes, or all of them when none is
            // selected. The result is empty only when no scene matches, for example when the list
            // is empty.
            val scenesToShare = scenesToSave()
            if (scenesToShare.isEmpty()) {
                Toast.makeText(context, R.string.database_empty_share, Toast.LENGTH_LONG).show()
                return
            }
            // The name is fixed, so each share overwrites the previous file instead of adding
            // another one to the cache.
            val file = File(context.cacheDir, "scenes.json")
            file.writeText(SceneIO.serialize(scenesToShare))
            // FileProvider turns the file into a content URI under the given authority.
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read that URI.
            val intent = Intent(Intent.ACTION_SEND)
                .setType("application/json")
                .putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(context, "de.valnevel.metronomenext.fileprovider", file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The chooser title gives the number of shared scenes through a plural resource.
            context.startActivity(Intent.createChooser(intent, context.resources.getQuantityString(
                R.plurals.sharing_num_items, scenesToShare.size, scenesToShare.size)))
        }
    }

    // Rebuilt on each recomposition from compactView, so the icon and label name the view a click
    // switches to. In compact view it offers the detailed view with the maximize icon. The click
    // toggles from the flow's current value, not from the collected compactView.
    val viewItem = EditableListOverflowMenuExtraItem(
        icon = {
            Icon(ImageVector.vectorResource(if (compactView) R.drawable.ic_maximize else R.drawable.ic_minimize),
                contentDescription = null)
        },
        text = { Text(stringResource(if (compactView) R.string.detailed_view else R.string.compact_view)) },
        onClick = { data.setCompactView(!data.compactViewEnabled.value) },
        startNewSection = true
    )

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = {
                    // while scenes are selected, the title tells how many
                    Text(if (selectedItems.isEmpty()) stringResource(R.string.scenes) else selectedItems.size.toString())
                },
                navigationIcon = {
                    if (selectedItems.isEmpty())
                        IconButton(onClick = onClose, content = ScenesScreenLambdas.backIcon)
                    else
                        IconButton(onClick = { data.editableList.clearSelectedItems() },
                            content = ScenesScreenLambdas.closeIcon)
                },
                actions = {
                    if (selectedItems.isNotEmpty()) {
                        // The move buttons appear only while something is selected, in front of
                        // the overflow menu, which is always shown.
                        IconButton(onClick = { data.editableList.moveSelectedItemsUp() },
                            content = ScenesScreenLambdas.moveUpIcon)
                        IconButton(onClick = { data.editableList.moveSelectedItemsDown() },
                            content = ScenesScreenLambdas.moveDownIcon)
                    }
                    EditableListOverflowMenu(overflowCallbacks, persistentListOf(viewItem))
                }
            )
        },
        bottomBar = {
            SceneControls(
                isFirstButtonEnabled = showEditOptions,
                isSecondButtonEnabled = hasPrevious,
                isThirdButtonEnabled = hasNext,
                beatCounter = beatCounter,
                onTapVisualizationPressed = { onEditTickVisualizationStyle(tickBarStyle) },
                onPreviousScenePressed = { data.goToPreviousScene() },
                onNextScenePressed = { data.goToNextScene() },
                modifier = Modifier.navigationBarsPadding(),
                tickBarStyle = tickBarStyle
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { innerPadding ->
        // The list stays even when empty, so the undo of deleting the last scene is still offered.
        Box(Modifier.fillMaxSize()) {
            // EditableList gets the whole list state and the snackbar host. The trailing lambda
            // draws each scene from the item, its list info and a modifier supplied by
            // EditableList. The shown index is listIndex + 1, so the first scene reads 1. Scenes
            // that are not being played get Long.MAX_VALUE as positionMarkerAtKey instead of a
            // note key.
            EditableList(
                state = data.editableList,
                modifier = Modifier.fillMaxSize().consumeWindowInsets(innerPadding),
                contentPadding = innerPadding,
                onItemClicked = { data.setActiveScene(it) },
                snackbarHostState = snackbarHostState
            ) { scene, info, itemModifier ->
                SingleScene(
                    scene = scene,
                    optionsListener = object : SingleSceneOptionsListener {
                        // Edit and copy go to the caller, while delete goes straight to the list
                        // state.
                        override fun onEditClicked() = onEditScene(scene)
                        override fun onCopyClicked() = onEditSceneCopy(scene)
                        // Deletes by key through a one-element set, regardless of the current
                        // selection.
                        override fun onDeleteClicked() = data.editableList.deleteItems(setOf(scene.key))
                    },
                    modifier = itemModifier,
                    index = info.listIndex + 1,
                    isActive = info.isActive,
                    isSelected = info.isSelected,
                    compactView = compactView,
                    readOnly = info.readOnly || !showEditOptions,
                    // the marker follows the playing note of the scene being played
                    positionMarkerAtKey = if (isPlaying && playingSceneKey == scene.key) playingNote.noteKey else Long.MAX_VALUE
                )
            }
            // Drawn after EditableList in the same Box, so the empty-list text lies on top of it,
            // centred inside the scaffold padding.
            if (scenes.isEmpty())
                Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                    ScenesScreenLambdas.noSavedScenesText()
                }
        }
    }
}
