/*
 * Draws one entry of a scene list as a fixed-height Compose Surface. The entry shows a leading
 * index number or check mark, the scene title and its tempo, plus an overflow menu. Callers pass
 * the scene and display flags, and menu choices are reported back through
 * SingleSceneOptionsListener. The only state the composable keeps is whether the menu is open,
 * remembered locally; nothing is written back to the scene. In expanded mode the title column
 * gains a note-duration icon with the tempo, and the trailing tempo label is replaced by the
 * scene's rhythm. Two previews render a generated sample scene in compact and expanded form.
 */
package de.valnevel.metronomenext.ui.scenes

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffectList
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.ui.notes.MultiNoteLine
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.utils.toNiceString
import de.valnevel.metronomenext.ui.widgets.WidgetList

import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toPersistentList

/**
 * Callbacks for the overflow menu. Each one runs only after the menu's open flag has been cleared.
 * onEditClicked and onDeleteClicked are reachable only when SingleScene is called with readOnly
 * false.
 */
interface SingleSceneOptionsListener {
    fun onEditClicked()
    fun onCopyClicked()
    fun onDeleteClicked()
}

/**
 * Drawable for the note-duration icon in the expanded view, looked up by scene.noteDuration. Only
 * Quarter, Eighth and Sixteenth have entries.
 */
private val durationDrawable = mapOf(
    NoteDuration.Quarter to R.drawable.ic_note_duration_quarter,
    NoteDuration.Eighth to R.drawable.ic_note_duration_eighth,
    NoteDuration.Sixteenth to R.drawable.ic_note_duration_sixteenth,
)

/** Element which is shown in a box for each scene within the list of scenes.
 * @param scene Scene to display.
 * @param optionsListener Listener during option selection.
 * @param modifier Modifier.
 * @param index index of this scene.
 * @param isActive Defines, if scene is the active scene.
 * @param isSelected Defines if scene is selected
 * @param compactView If true do not display more details about the scene view.
 * @param readOnly If true do not allow editing/deleting.
 * @param positionMarkerAtKey Where to place time marker (Long.Max_VALUE if time marker
 *   is not displayed).
 */
@Composable
fun SingleScene(
    scene: Scene,
    optionsListener: SingleSceneOptionsListener,
    modifier: Modifier = Modifier,
    index: Int = Int.MAX_VALUE,
    isActive: Boolean = false,
    isSelected: Boolean = false,
    compactView: Boolean = true,
    readOnly: Boolean = false,
    positionMarkerAtKey: Long = Long.MAX_VALUE
) {
    // Used to tint the icons and the tempo texts. It switches to the on-secondary-container color
    // for the active scene so that it contrasts with the secondaryContainer background chosen
    // below.
    val contentColor = if (isActive)
        MaterialTheme.colorScheme.onSecondaryContainer
    else
        MaterialTheme.colorScheme.onSurfaceVariant

    // Sizes the duration icon relative to the body text by converting the font size from sp to dp
    // and scaling it by 1.5. For example, 14.sp at a font scale of 1 gives an icon 21.dp high.
    val imageHeight = with(LocalDensity.current) {
        MaterialTheme.typography.bodyMedium.fontSize.toDp() * 1.5f
    }

    // True while the dropdown is open. The button sets it, and both a dismiss and every menu item
    // reset it.
    val showOptions = remember { mutableStateOf(false) }

    // The caller's modifier comes first in the chain, so a clickable or similar modifier it passes
    // applies to the whole entry. The height is fixed at 56.dp when compact and 72.dp when
    // expanded.
    Surface(
        modifier = modifier.height(if (compactView) 56.dp else 72.dp),
        color = if (isActive) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface
    ) {
        // The two weight(1f) spacers split any leftover height equally, which centers the row
        // vertically and keeps the divider at the bottom.
        Column {
            Spacer(modifier = Modifier.weight(1f))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check icon replaces the index number when the scene is selected. Both get
                // the same padding (16.dp start, 8.dp end), and the text is fixed to 24.dp wide,
                // so titles stay aligned across rows. The index is printed with a trailing period,
                // e.g. index 2 shows "2.".
                if (isSelected)
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.check_circle_24px),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .padding(horizontal = 8.dp),
                        tint = contentColor
                    )
                else
                    Text(
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .padding(horizontal = 8.dp)
                            .width(24.dp),
                        text = "$index.",
                        style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp),
                        textAlign = TextAlign.End
                    )
                // Takes the width left over after the leading marker, the trailing tempo or
                // rhythm, and the menu button. A long title is cut to one ellipsized line instead
                // of pushing the other elements aside.
                Column(
                    modifier = Modifier
                        .weight(1f, true)
                        .padding(start = 8.dp)
                        .padding(end = 16.dp)
                        .padding(vertical = 8.dp)
                ) {
                    Text(
                        text = scene.title,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // The expanded view adds a second line: the duration icon followed by "= " and
                    // the bpm string, with the tempo formatted by toNiceString(4).
                    if (!compactView) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(
                                imageVector = ImageVector.vectorResource(durationDrawable[scene.noteDuration]!!),
                                contentDescription = null,
                                modifier = Modifier.height(imageHeight),
                                colorFilter = ColorFilter.tint(contentColor)
                            )
                            Text(
                                text = "= " + stringResource(
                                    R.string.bpm,
                                    scene.bpm.toNiceString(4)
                                ),
                                color = contentColor,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // In compact view the tempo sits at the end of the row. Otherwise the rhythm is
                // drawn there with weight 0.5f, sharing the free width with the title column's
                // weight 1f, so the title gets two thirds and the rhythm one third. Space for a
                // position marker is reserved only when positionMarkerAtKey is not the
                // Long.MAX_VALUE default.
                if (compactView)
                    Text(
                        modifier = Modifier
                            .padding(end = 16.dp)
                            .padding(vertical = 8.dp),
                        text = stringResource(R.string.bpm, scene.bpm.toNiceString(4)),
                        color = contentColor,
                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 12.sp),
                    )
                else
                    MultiNoteLine(
                        noteLists = scene.rhythm,
                        modifier = Modifier.heightIn(min = 10.dp, max = 70.dp).padding(vertical = 4.dp).weight(0.5f),
                        fontSize = MaterialTheme.typography.bodySmall.fontSize,
                        reserveSpaceForPositionMarker = positionMarkerAtKey != Long.MAX_VALUE,
                        positionMarkerAtKey = positionMarkerAtKey)

                // The Box makes the button and the menu share one parent, so the DropdownMenu
                // opens anchored at the button.
                Box {
                IconButton(
                    onClick = { showOptions.value = true },
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.more_vert_24px),
                        contentDescription = null,
                        tint = contentColor
                    )
                }
                // Each item's onClick closes the menu first and then calls the listener.
                DropdownMenu(
                    expanded = showOptions.value,
                    onDismissRequest = { showOptions.value = false }
                ) {
                    // In read-only mode Edit is left out, while Copy is always offered.
                    if (!readOnly)
                        DropdownMenuItem(text = {
                            Text(
                                text = stringResource(R.string.edit)
                            )
                        }, onClick = {
                            showOptions.value = false
                            optionsListener.onEditClicked()
                        }, leadingIcon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.edit_24px),
                                contentDescription = null
                            )
                        })
                    DropdownMenuItem(text = {
                        Text(text = stringResource(R.string.copy_verb))
                    }, onClick = {
                        showOptions.value = false
                        optionsListener.onCopyClicked()
                    }, leadingIcon = {
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.ic_copy),
                            contentDescription = null
                        )
                    })
                    // Delete and the divider above it are left out together, so a read-only menu
                    // never ends with a lone divider.
                    if (!readOnly) {
                        HorizontalDivider()
                        DropdownMenuItem(text = {
                            Text(text = stringResource(R.string.delete))
                        }, onClick = {
                            showOptions.value = false
                            optionsListener.onDeleteClicked()
                        }, leadingIcon = {
                            Icon(
                                imageVector = ImageVector.vectorResource(R.drawable.delete_24px),
                                contentDescription = null
                            )
                        })
                    }
                }
            }
            }

            Spacer(modifier = Modifier.weight(1f))
            // The divider is inset 16.dp on both sides and sits below the lower spacer, at the
            // bottom edge of the Surface.
            HorizontalDivider(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        }
    }
}


/**
 * Builds a preview scene whose rhythm has numNoteLines identical lines. Each line holds five
 * notes: two using the Note defaults and three eighth-note triplets. Sixteenth is chosen as
 * noteDuration because it has a durationDrawable entry, which the expanded preview needs. The long
 * title exercises the ellipsis.
 */
private fun createSampleScene(numNoteLines: Int = 1) = Scene(
    title = "My scene title, quite long",
    noteDuration = NoteDuration.Sixteenth,
    bpm = 125f,
    rhythm = MultipleNoteLists(List(numNoteLines) {
        persistentListOf(
            Note(NoteType.A),
            Note(NoteType.C),
            Note(NoteType.EPrime, 1.0f, duration = NoteDuration.EighthTriplet),
            Note(NoteType.EPrime, 0.8f, duration = NoteDuration.EighthTriplet),
            Note(NoteType.GPrime, 0.8f, duration = NoteDuration.EighthTriplet),
        )
    }.toPersistentList()),
    effects = MixerEffectList(),
    widgets = WidgetList(),
    key = 1L
)

/**
 * Compact, unselected, editable entry, so the row shows "2." and the bpm label, and the menu
 * offers Edit, Copy and Delete.
 */
@Preview(showBackground = true)
@Composable
private fun SingleSceneCompactCheckedPreview() {
    val scene = remember { mutableStateOf(createSampleScene()) }
    // A no-op listener, remembered so that recompositions reuse the same instance.
    val optionsListener = remember { object: SingleSceneOptionsListener {
        override fun onEditClicked() {

        }

        override fun onCopyClicked() {

        }

        override fun onDeleteClicked() {

        }
    } }
    MetronomeTheme {
        SingleScene(
            scene = scene.value, optionsListener = optionsListener,
            modifier = Modifier.clickable{ },
            index = 2,
            isActive = false,
            isSelected = false,
            compactView = true, readOnly = false)
    }
}

/**
 * Expanded variant with one note line. positionMarkerAtKey keeps its Long.MAX_VALUE default, so
 * MultiNoteLine reserves no marker space.
 */
@Preview(showBackground = true)
@Composable
fun SingleScene3CheckedPreview() {
    val scene = remember { mutableStateOf(createSampleScene(1)) }
    // Same no-op listener as the compact preview, since menu clicks have no effect in a preview.
    val optionsListener = remember { object: SingleSceneOptionsListener {
        override fun onEditClicked() {

        }

        override fun onCopyClicked() {

        }

        override fun onDeleteClicked() {

        }
    } }
    MetronomeTheme {
        SingleScene(
            scene = scene.value,
            optionsListener = optionsListener,
            modifier = Modifier.clickable{ },
            index = 2,
            isActive = false,
            isSelected = false,
            compactView = false, readOnly = false)
    }
}
