/*
 * Keeps the note editor's icons and a framed preview as ComposableLambda instances. Each is
 * created once by composableLambdaInstance under its own fixed key, with tracking off, and exposed
 * as a function of Composer and Int. Two pairs of volume icons draw the same two drawables. The
 * preview keeps the edited Note in remembered state, so NoteEditor shows each change it reports.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.Note

// Holds the memoized composable lambdas used by NoteEditor.kt.
internal object NoteEditorLambdas {
    /**
     * Uses the same drawable as MetronomeIcons.VolumeOn, but this lambda emits a finished Icon
     * rather than returning a bare ImageVector.
     */
    @Suppress("UNCHECKED_CAST")
    internal val volumeUpIcon = composableLambdaInstance(
        key = 654164960,
        tracked = false,
        block = @Composable {
            // vectorResource loads the drawable when the lambda runs in composition, not when the
            // object is created.
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_volume_up),
                contentDescription = "mute"
            )
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Counterpart of volumeUpIcon, drawing the same drawable as MetronomeIcons.VolumeOff.
     */
    @Suppress("UNCHECKED_CAST")
    internal val volumeMuteIcon = composableLambdaInstance(
        key = 229352215,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_volume_mute),
                contentDescription = "mute"
            )
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * This has the same content as the other ic_volume_up icon, but its distinct key makes it a
     * separate instance.
     */
    @Suppress("UNCHECKED_CAST")
    internal val noteEditor2VolumeUpIcon = composableLambdaInstance(
        key = -878064545,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_volume_up),
                contentDescription = "mute"
            )
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * This has the same content as the other ic_volume_mute icon, but its distinct key makes it a
     * separate instance.
     */
    @Suppress("UNCHECKED_CAST")
    internal val noteEditor2VolumeMuteIcon = composableLambdaInstance(
        key = 1912072520,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = ImageVector.vectorResource(R.drawable.ic_volume_mute),
                contentDescription = "mute"
            )
        }
    ) as Function2<Composer, Int, Unit>
    /**
     * Shows NoteEditor inside a coloured frame and keeps the edited note locally. Every change
     * replaces the whole Note in state, which recomposes the editor with the new value.
     */
    @Suppress("UNCHECKED_CAST")
    internal val framedNoteEditorPreview = composableLambdaInstance(
        key = 745283102,
        tracked = false,
        block = @Composable {
            // remember keeps the edited note across recompositions. It starts from a default
            // Note().
            var state by remember { mutableStateOf(Note()) }
            // The Surface's outer 8 dp padding leaves an 8 dp band of the error colour visible
            // around it, marking the editor's bounds.
            Box(modifier = Modifier.background(MaterialTheme.colorScheme.error)) {
                // The editor's own 8 dp padding puts it 16 dp in from the Box edge in total.
                Surface(
                    modifier = Modifier.padding(8.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer
                ) {
                    // Only the new note is stored, and the callback's second argument is ignored.
                    NoteEditor(
                        note = state,
                        onNoteChanged = { newNote, _ -> state = newNote },
                        modifier = Modifier.padding(8.dp)
                    )
                }
            }
        }
    ) as Function2<Composer, Int, Unit>
}
