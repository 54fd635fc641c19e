/*
 * Shows the active scene in a fixed-height widget container and routes scene actions to the
 * ScenesData store or to navigation. A tap on the container opens the scenes list. With no active
 * scene, the title row offers an add button that opens the name dialog for a scene built from the
 * current metronome settings. With an active scene, the dropdown offers delete, save and save-as,
 * and the title gets an asterisk and italics when rememberIsActiveSceneModified finds that the
 * live metronome values differ from the scene. Every scene built here snapshots the metronome and
 * widget flows at click time through `.value`.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.dialogs.SceneNameDialogOption
import de.valnevel.metronomenext.ui.navigation.SceneNameDialogRoute
import de.valnevel.metronomenext.ui.navigation.ScenesRoute
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

/**
 * The serial name is the type discriminator kotlinx.serialization writes for this widget in
 * polymorphic lists. isExpanded is stored as a MutableStateFlow through
 * MutableStateFlowSerializer.
 */
@SerialName("WidgetScene")
@Serializable
class WidgetScene(override val key: Long, val isExpanded: @Serializable(MutableStateFlowSerializer::class)
MutableStateFlow<Boolean> = MutableStateFlow(false)) : Widget {
    /**
     * WidgetScene(key) builds a fresh MutableStateFlow from the default argument, so the copy gets
     * the current expanded value but not a shared flow. Later changes to one instance do not reach
     * the other. The listener is carried over by reference.
     */
    override fun clone(key: Long): WidgetScene {
        return WidgetScene(key).also {
            it.isExpanded.value = isExpanded.value
            it.onPropertyChanged = onPropertyChanged
        }
    }
    /**
     * Kept out of serialization, so a deserialized widget holds the no-op lambda until
     * setOnPropertyChangedListener is called.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = { }

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }

    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier
    ) {
        // Null while no scene is active; that case selects both the title layout and the empty
        // dropdown.
        val scene by scenesData.activeScene.collectAsStateWithLifecycle()
        // Remembered without keys, yet the lambdas still act on the latest scene. Reading the
        // delegated `scene` inside them reads the State at click time, and the metronome flows are
        // read through `.value` at the same moment.
        val dropDownItems = remember {
            persistentListOf(
                WidgetContainerDropDownItem(
                    { Text(stringResource(R.string.delete)) },
                    { Icon(Icons.Default.Delete, contentDescription = null) },
                    { scenesData.setActiveScene(null) },
                    startNewSection = true
                ),
                WidgetContainerDropDownItem(
                    { Text(stringResource(id = R.string.save)) },
                    { Icon(Icons.Default.Save, contentDescription = null)  },
                    {
                        // Without an active scene the key falls back to Scene.NO_KEY, which the
                        // lookup below is not expected to find, so that case goes to the name
                        // dialog.
                        val updatedScene = Scene(
                            scene?.title ?: "", metronomeData.beatDurationType.value,
                            metronomeData.beatsPerMinute.value,
                            metronomeData.rhythm.value, metronomeData.mixerEffects.value,
                            uiData.widgets.value, scene?.key ?: Scene.NO_KEY
                        )
                        // Saves in place only when the key is already stored. For example, with
                        // active key 7 present in the list, scene 7 is overwritten and made active
                        // again, which clears the modified marker. Any other key goes to the name
                        // dialog.
                        if (scenesData.scenes.value.scenes.find { it.key == updatedScene.key } != null) {
                            scenesData.modifyScene(updatedScene)
                            scenesData.setActiveScene(updatedScene)
                        } else {
                            onNavigateClicked(
                                SceneNameDialogRoute(
                                    updatedScene,
                                    SceneNameDialogOption.Save, setAsActiveScene = true
                                )
                            )
                        }
                             },
                    startNewSection = false
                ),
                WidgetContainerDropDownItem(
                    { Text(stringResource(id = R.string.save_as)) },
                    { Icon(Icons.Default.SaveAs, contentDescription = null) },
                    {
                        // Unlike Save, there is no lookup here: this always routes to the name
                        // dialog, passing the current title and key along.
                        val updatedScene = Scene(
                            scene?.title ?: "", metronomeData.beatDurationType.value,
                            metronomeData.beatsPerMinute.value,
                            metronomeData.rhythm.value, metronomeData.mixerEffects.value,
                            uiData.widgets.value, scene?.key ?: Scene.NO_KEY
                        )
                        onNavigateClicked(
                            SceneNameDialogRoute(
                                updatedScene,
                                SceneNameDialogOption.Save, setAsActiveScene = true
                            )
                        )
                    },
                    startNewSection = false
                ),
            )
        }

        // The whole 64 dp container is clickable and opens ScenesRoute. An empty item list is
        // passed while no scene is active, so delete and save cannot act on a null scene. Moves
        // are reported by this widget's key.
        WidgetContainer(
            modifier = modifier.height(64.dp).clickable(
                onClick = {
                    onNavigateClicked(ScenesRoute())
                }

            ),
            dropDownMenuItems = if (scene == null) persistentListOf() else dropDownItems,
            moveDof = moveDof,
            onMoveClicked = { index -> uiData.moveWidget(key, index) },
            title = {
                if (scene == null) {
                    // The weighted label takes the remaining width, which pushes the add button to
                    // the row's end.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.scene), modifier = Modifier.weight(1f)
                        )
                        // A new scene always starts with an empty title and Scene.NO_KEY and is
                        // created only through the name dialog, which is asked to make it active.
                        IconButton(
                            onClick = {
                                val updatedScene = Scene(
                                    "", metronomeData.beatDurationType.value,
                                    metronomeData.beatsPerMinute.value,
                                    metronomeData.rhythm.value, metronomeData.mixerEffects.value,
                                    uiData.widgets.value, Scene.NO_KEY
                                )
                                onNavigateClicked(
                                    SceneNameDialogRoute(
                                        updatedScene,
                                        SceneNameDialogOption.Save, setAsActiveScene = true
                                    )
                                )
                            }
                        ) {
                            // The icon has a content description here, unlike the dropdown icons,
                            // which sit next to text labels.
                            Icon(Icons.Default.Add, stringResource(id = R.string.new_scene))
                        }
                    }
                } else {
                    // Recomputed whenever the active scene or any of the four compared metronome
                    // values changes.
                    val isModified = rememberIsActiveSceneModified(scene, metronomeData)
                    // marks an active scene which differs from the current settings
                    val extra = remember(isModified) {
                        // For example, scene "Warmup" saved at 120 bpm while the metronome runs at
                        // 126 gives isModified true, so the title reads "Warmup *" in italics.
                        if (isModified) " *" else ""
                    }
                    Row {
                        Text(
                            text = stringResource(R.string.scene) + ":",
                            modifier = Modifier.padding(end = 4.dp)
                        )
                        // The safe call stays because Kotlin cannot smart-cast a delegated
                        // property, even inside the non-null branch.
                        Text(
                            text = "${scene?.title}${extra}",
                            fontStyle = if (isModified) FontStyle.Italic else null,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        ) { }
    }

    /**
     * This widget never counts as an effect widget.
     */
    override fun isEffect(): Boolean {
        return false
    }

    /**
     * It matches no mixer effect, whatever effect is passed.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return false
    }
}

/**
 * Checks if the scene is modified.
 * @param scene Scene object containing the relevant scene data.
 * @param metronomeData Metronome data which contains the system wide values which are relevant.
 * @return True if the scene does not correspond to the metronome data, false otherwise.
 * */
@Composable
fun rememberIsActiveSceneModified(
    scene: Scene?,
    metronomeData: MetronomeData,
): Boolean {
    // Each flow is collected separately, so a change in any of them recomposes the caller.
    val bpm by metronomeData.beatsPerMinute.collectAsStateWithLifecycle()
    val rhythm by metronomeData.rhythm.collectAsStateWithLifecycle()
    val beatDuration by metronomeData.beatDurationType.collectAsStateWithLifecycle()
    val effects by metronomeData.mixerEffects.collectAsStateWithLifecycle()

    // Keyed on the scene and all four values, so the comparison reruns only when one of them
    // changes. A null scene always yields false.
    return remember(scene, bpm, rhythm, beatDuration, effects) {
        // Only bpm, rhythm, note duration and effects are compared; the scene's title and stored
        // widgets do not affect the result.
        scene != null && (scene.bpm != bpm || scene.rhythm != rhythm ||
                scene.noteDuration != beatDuration || scene.effects != effects)
    }
}

/**
 * The preview renders only themed text, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetScenePreview() {
    MetronomeTheme {
        Text("Rhythm")
    }
}

/**
 * A second preview with different text, likewise without the widget.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetScenePreview2() {
    MetronomeTheme {
        Text("Rhythm2")
    }
}
