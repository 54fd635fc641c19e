/*
 * Two Compose editors for one metronome note's volume, sound and note value, each laid out as a
 * narrow volume column beside a wider column of sound, note-value and tuplet selectors. NoteEditor
 * takes a whole Note and reports every edit as a modified copy plus a NoteEditorWhatChanged tag.
 * NoteEditor2 takes the fields separately, with nullable selections, and forwards each edit
 * through its own callback without building a Note. The preview keeps a Note in remembered state
 * and replaces it with whatever the editor reports.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.notes.TupletType
import de.valnevel.metronomenext.notes.changeBaseTypeTo
import de.valnevel.metronomenext.notes.changeTupletTypeTo
import de.valnevel.metronomenext.notes.getTupletType
import de.valnevel.metronomenext.ui.components.VerticalSlider
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlin.math.roundToInt

/**
 * Every control here builds its result by copying currentNote with one field changed. The caller
 * must pass the returned note back as `note`, or the controls keep showing the old values.
 */
@Composable
fun NoteEditor(
	note: Note,
	onNoteChanged: (Note, NoteEditorWhatChanged) -> Unit,
	modifier: Modifier = Modifier,
	selectionCornerRadius: Dp = 8.dp,
) {
	// The callbacks read currentNote rather than note, so a lambda that a child keeps across
	// recompositions still copies the latest note instead of the one it was created with.
	val currentNote by rememberUpdatedState(note)
	// The Row takes the minimum intrinsic height of its children, which gives the volume column a
	// bounded height so the slider's weight(1f) can stretch between the two buttons.
	Row(
		modifier = modifier.height(IntrinsicSize.Min),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.Top
	) {
		// zIndex(10f) draws this column after its siblings, so anything it draws outside its
		// bounds appears above the right-hand column.
		Column(
			modifier = Modifier.zIndex(10f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			// Sets volume to 1f, the top of the slider's 0f..1f range.
			IconButton(
				onClick = {
					onNoteChanged(currentNote.copy(volume = 1f), NoteEditorWhatChanged.Volume)
				}
			) {
				Icon(MetronomeIcons.VolumeOn, stringResource(R.string.volume_on))
			}

			// The indicator shows the volume as a whole percent, for example 0.456 * 100 = 45.6,
			// which rounds to "46".
			VerticalSlider(
				value = note.volume,
				0f,
				1f,
				onValueChange = { onNoteChanged(currentNote.copy(volume = it), NoteEditorWhatChanged.Volume) },
				modifier = Modifier.weight(1f),
				valueIndicatorString = (note.volume * 100f).roundToInt().toString()
			)

			// Mutes by setting volume to 0f, the bottom of the slider range.
			IconButton(
				onClick = {
					onNoteChanged(currentNote.copy(volume = 0f), NoteEditorWhatChanged.Volume)
				}
			) {
				Icon(MetronomeIcons.VolumeOff, stringResource(R.string.volume_off))
			}
		}
		Spacer(Modifier.width(16.dp))

		// This is the only weighted child of the Row, so it takes all the width left after the
		// volume column and the 16.dp spacer.
		Column(
			modifier = Modifier.weight(10f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			Text(
				stringResource(R.string.sound),
				modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.labelMedium
			)
			Surface(
				shape = RoundedCornerShape(CornerSize(selectionCornerRadius)),
				border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
			) {
				NoteSelector(
					selectedNoteType = note.type,
					onNoteTypeChanged = { onNoteChanged(currentNote.copy(type = it), NoteEditorWhatChanged.NoteType) },
					modifier = Modifier.fillMaxWidth(),
					lastSelectedNoteDuration = note.duration,
					selectionCornerRadius = selectionCornerRadius
				)
			}

			Text(
				stringResource(R.string.note_value),
				modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 4.dp),
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.labelMedium
			)
			// The picked base value is merged into the current duration through changeBaseTypeTo
			// rather than replacing the duration outright.
			NoteDurationSelector(
				selectedNoteDuration = note.duration,
				onNoteDurationChanged = {
					onNoteChanged(currentNote.copy(duration = currentNote.duration.changeBaseTypeTo(it)), NoteEditorWhatChanged.NoteDuration)
				},
				modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp)
			)
			// The tuplet shown is derived from the duration, and a change is written back into the
			// duration. It is therefore reported with the same NoteDuration tag as a base-value
			// change.
			TupletSelector(
				selectedTupletType = note.duration.getTupletType(),
				onTupletTypeChanged = {
					onNoteChanged(currentNote.copy(duration = currentNote.duration.changeTupletTypeTo(it)), NoteEditorWhatChanged.NoteDuration)
				},
				modifier = Modifier.fillMaxWidth()
			)
		}
	}
}

/**
 * A stateless variant that owns no Note. Null selections pass straight to the selectors. Unlike
 * NoteEditor, it forwards highlightColor to all three selectors.
 */
@Composable
fun NoteEditor2(
	volume: Float,
	noteType: NoteType?,
	noteDuration: NoteDuration?,
	tupletType: TupletType?,
	onVolumeChanged: (Float) -> Unit,
	onNoteTypeChanged: (NoteType) -> Unit,
	onNoteDurationChanged: (NoteDuration) -> Unit,
	onTupletTypeChanged: (TupletType) -> Unit,
	modifier: Modifier = Modifier,
	selectionCornerRadius: Dp = 8.dp,
	highlightColor: Color = MaterialTheme.colorScheme.primary
) {
	Row(
		modifier = modifier.height(IntrinsicSize.Min),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.Top
	) {
		Column(
			modifier = Modifier.zIndex(10f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.CenterHorizontally
		) {
			IconButton(
				onClick = {
					onVolumeChanged(1f)
				}
			) {
				Icon(MetronomeIcons.VolumeOn, stringResource(R.string.volume_on))
			}

			// The raw slider value goes straight to onVolumeChanged. The percent label uses the
			// same rounding as in NoteEditor.
			VerticalSlider(
				value = volume,
				0f,
				1f,
				onValueChange = {
					onVolumeChanged(it)
				},
				modifier = Modifier.weight(1f),
				valueIndicatorString = (volume * 100f).roundToInt().toString()
			)

			IconButton(
				onClick = {
					onVolumeChanged(0f)
				}
			) {
				Icon(MetronomeIcons.VolumeOff, stringResource(R.string.volume_off))
			}
		}
		Spacer(Modifier.width(16.dp))

		Column(
			modifier = Modifier.weight(10f),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start
		) {
			Text(
				stringResource(R.string.sound),
				modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.labelMedium
			)
			Surface(
				shape = RoundedCornerShape(CornerSize(selectionCornerRadius)),
				border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
			) {
				// NoteSelector needs a non-null duration, so NoteDuration.Quarter stands in when
				// noteDuration is null.
				NoteSelector(
					selectedNoteType = noteType,
					onNoteTypeChanged = onNoteTypeChanged,
					modifier = Modifier.fillMaxWidth(),
					lastSelectedNoteDuration = noteDuration ?: NoteDuration.Quarter,
					selectionCornerRadius = selectionCornerRadius,
					highlightColor = highlightColor
				)
			}

			Text(
				stringResource(R.string.note_value),
				modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 4.dp),
				textAlign = TextAlign.Center,
				style = MaterialTheme.typography.labelMedium
			)
			// Null is passed through unchanged, so the selector itself decides what to show when
			// no duration is selected.
			NoteDurationSelector(
				selectedNoteDuration = noteDuration,
				onNoteDurationChanged = onNoteDurationChanged,
				modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
				highlightColor = highlightColor
			)
			TupletSelector(
				selectedTupletType = tupletType,
				onTupletTypeChanged = onTupletTypeChanged,
				modifier = Modifier.fillMaxWidth(),
				highlightColor = highlightColor
			)
		}
	}
}

@PreviewLightDark
@Composable
private fun NoteEditorPreview() {
	MetronomeTheme {
		Surface(modifier = Modifier.fillMaxSize()) {
			// The note is held in remembered state so the preview responds to interaction. The
			// what-changed tag is ignored and every edit replaces the whole note.
			var note by remember { mutableStateOf(Note()) }
			NoteEditor(
				note = note,
				onNoteChanged = { newNote, _ ->
					note = newNote
				},
				modifier = Modifier.fillMaxSize().padding(32.dp)
			)

		}
	}
}
