/*
 * Builds a full-screen rhythm editor in Compose. A Scaffold holds a top bar with back and save
 * buttons, a snackbar host, and floating buttons that clear all note lines or toggle playback. The
 * private layout helper places the note selector next to the editable note lines in landscape, or
 * above them in portrait. All edits go through state.noteLinesState. Before a clear-all or a
 * single-line delete, handleNoteListBackup stores a backup in state.backup and shows a snackbar
 * whose undo action restores it. Listening to note playback is started on resume and stopped on
 * pause or disposal.
 */
package de.valnevel.metronomenext.ui.dialogs

import android.content.res.Configuration
import android.content.res.Resources
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.MultipleNoteLists
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.ui.notes.EditableNoteLines
import de.valnevel.metronomenext.ui.notes.NoteEditor2
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Splits the Scaffold content between a selector slot and a rhythm slot. Start, top and end insets
 * are applied to the whole box, but the bottom inset is applied to each slot separately. The
 * rhythm slot gets the bottom inset plus an extra 72dp as a PaddingValues argument, so it can use
 * it as content padding. Example: a 48dp bottom inset gives the rhythm slot a bottom padding of
 * 120dp.
 */
@Composable
private fun RhythmDialogLayout(
    selector: @Composable () -> Unit,
    rhythm: @Composable (paddingValue: PaddingValues) -> Unit,
    modifier: Modifier = Modifier,
    values: PaddingValues
) {
    val configuration = LocalConfiguration.current
    val layoutDirection = LocalLayoutDirection.current
    // Bottom is zero here because the bottom inset is handled per slot below; adding it here as
    // well would count it twice.
    Box(modifier = modifier
        .consumeWindowInsets(values)
        .padding(
            start = values.calculateStartPadding(layoutDirection),
            top = values.calculateTopPadding(),
            end = values.calculateEndPadding(layoutDirection),
            bottom = 0.dp,
        ),
        contentAlignment = Alignment.TopStart
    ) {
        // The orientation comes from LocalConfiguration, so a rotation recomposes and switches
        // between the row and column layouts.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // In landscape each half takes 0.5 weight. The selector half pads its bottom by
                // the inset directly, since it is not given a padding argument.
                Box(
                    modifier = Modifier
                        .weight(0.5f)
                        .padding(bottom = values.calculateBottomPadding()),
                    contentAlignment = Alignment.TopStart)
                {
                    selector()
                }

                // The rhythm box has no bottom padding of its own; the inset reaches the rhythm
                // content only through the PaddingValues passed below.
                Box(modifier = Modifier.weight(0.5f), contentAlignment = Alignment.TopStart) {
                    rhythm(PaddingValues(
                        bottom = values.calculateBottomPadding() + 72.dp
                    ))
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // In portrait the selector sits at the top with no bottom padding, and the rhythm
                // slot below it carries the bottom inset plus 72dp.
                selector()
                rhythm(PaddingValues(
                    bottom = values.calculateBottomPadding() + 72.dp
                ))
            }
        }
    }
}

/**
 * Must be called before the caller changes the note lines, so the backup holds the state from
 * before the deletion. The snackbar is launched in the given scope, and showSnackbar suspends
 * until it is dismissed or its action is pressed.
 */
private fun CoroutineScope.handleNoteListBackup(
    state: RhythmDialogState,
    snackbarHostState: SnackbarHostState,
    resources: Resources,
    numDelete: Int,
) {
    state.backup = state.noteLinesState.createBackup()

    launch {
        // numDelete serves both as the plural quantity and as the number formatted into the
        // message.
        val label = resources.getQuantityString(R.plurals.items_deleted, numDelete, numDelete)
        val actionLabel = resources.getString(R.string.undo)
        val result = snackbarHostState.showSnackbar(
            message = label,
            actionLabel = actionLabel,
            duration = SnackbarDuration.Long

        )
        when (result) {
            // On dismissal, state.backup is left in place and the edit stays.
            SnackbarResult.Dismissed -> {

            }
            SnackbarResult.ActionPerformed -> {
                // state.backup is read when undo is pressed, not when the snackbar was shown. A
                // later deletion that replaced the backup therefore changes what this undo
                // restores.
                state.backup?.let {
                    state.noteLinesState.loadBackup(it)
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RhythmDialog(
    state: RhythmDialogState,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit = {},
    onSaveClicked: (MultipleNoteLists) -> Unit = {},
) {
    val selectedColor = MaterialTheme.colorScheme.primary

    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on state, so a new state object stops listening on the old one and starts on the new
    // one. Listening runs only while the screen is resumed.
    LifecycleResumeEffect(key1 = state) {
        state.startListeningToNotePlayback()
        onPauseOrDispose {
            state.stopListeningToNotePlayback()
        }
    }

    val scope = rememberCoroutineScope()
    val resources = LocalResources.current

    // Collected with lifecycle awareness; the callbacks below that read isPlaying use it as a
    // remember key so they capture the current value.
    val isPlaying by state.isPlaying().collectAsStateWithLifecycle()

    Scaffold(modifier = modifier,
        topBar = {
            TopAppBar(title = { RhythmDialogTitle() },
                navigationIcon = {
                    IconButton(onClick = onDismiss) {
                        RhythmDialogBackIcon()
                    }
                },
                actions = {
                    val onSave = remember(state, onSaveClicked) {
                        { onSaveClicked(state.noteLinesState.editedRhythm) }
                    }
                    TextButton(onClick = onSave, enabled = state.noteLinesState.numNotesTotal.intValue > 0) {
                        RhythmDialogSaveText()
                    }
                })
        },
        snackbarHost = {
            SnackbarHost(
                snackbarHostState
            )
        },
        floatingActionButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top
            ) {
                val onExtendedFabClick = remember(state, scope, resources) {
                    {
                        // The count of note lists is taken before reset so the snackbar reports
                        // how many were removed; the backup is also taken before reset so undo can
                        // bring them back.
                        val numDelete = state.noteLinesState.rhythm.noteLists.size
                        scope.handleNoteListBackup(state, snackbarHostState, resources, numDelete)
                        state.noteLinesState.reset()
                    }
                }
                ExtendedFloatingActionButton(
                    text = { RhythmDialogExtendedFabText() },
                    icon = { RhythmDialogExtendedFabIcon() },
                    onClick = onExtendedFabClick,
                )
                // Playing action button
                val onFabClicked = remember(state, isPlaying) {
                    {
                        state.setIsPlaying(!isPlaying)
                    }
                }
                FloatingActionButton(onClick = onFabClicked) {
                    Icon(
                        imageVector =
                        ImageVector.vectorResource(
                            if (isPlaying) R.drawable.ic_pause else R.drawable.play_arrow_24px
                        ),
                        contentDescription = if (isPlaying) "pause" else "play"
                    )
                }
            }
        }
    ) { paddingValues ->
        RhythmDialogLayout(
            selector = {
              Column() {
                  // The editor shows the active volume, type, duration and tuplet. Each callback
                  // applies the new value to the highlighted notes and only some also play a
                  // preview.
                  NoteEditor2(volume = state.noteLinesState.activeVolume.floatValue,
                      noteType = state.noteLinesState.activeNoteType.value,
                      noteDuration = state.noteLinesState.activeNoteDuration.value,
                      tupletType = state.noteLinesState.activeTupletType.value,
                      onVolumeChanged = remember(state, isPlaying) {
                          {
                              // Previews are played only while playback is stopped.
                              if (!isPlaying) {
                                  val currentTimeMillis = System.currentTimeMillis()
                                  // Throttle example: last preview at volume 0.50 at t=1000 ms. A
                                  // move to 0.51 at t=1050 is silent (difference 0.01). A move to
                                  // 0.53 at t=1030 is silent (30 ms elapsed). A move to 0.53 at
                                  // t=1050 plays and becomes the new reference.
                                  val noteType = state.noteLinesState.activeNoteType.value
                                  // only preview the volume if it changed noticeably and not too recently
                                  if (abs(it - state.lastPlayedNote.volume) > 0.02f &&
                                      currentTimeMillis - state.lastPlayedNoteSystemMillis > 40 &&
                                      noteType != null
                                  ) {
                                      // With no active note type, no preview is played, but the
                                      // volume is still applied to the highlighted notes below.
                                      val note = Note(noteType, it)
                                      state.playNote(note)
                                      state.lastPlayedNote = note
                                      state.lastPlayedNoteSystemMillis = currentTimeMillis
                                  }
                              }
                              // Runs whether or not a preview was played, so the edit never
                              // depends on the throttle.
                              state.noteLinesState.modifyHighlightedNotes(volume = it)
                          }
                      },
                      onNoteTypeChanged = remember(state, isPlaying) {
                          {
                              // A note type change is previewed every time while stopped, with no
                              // throttle. It also resets the reference note and time that the
                              // volume throttle compares against.
                              if (!isPlaying) {
                                  val currentTimeMillis = System.currentTimeMillis()
                                  val note = Note(it, state.noteLinesState.activeVolume.floatValue)
                                  state.playNote(note)
                                  state.lastPlayedNote = note
                                  state.lastPlayedNoteSystemMillis = currentTimeMillis
                              }
                              state.noteLinesState.modifyHighlightedNotes(noteType = it)
                          }
                      },
                      onNoteDurationChanged = remember(state) {
                          {
                              // Duration and tuplet changes only edit the highlighted notes and
                              // play nothing.
                              state.noteLinesState.modifyHighlightedNotes(noteDuration = it)
                          }
                      },
                      onTupletTypeChanged = remember(state) {
                          {
                              state.noteLinesState.modifyHighlightedNotes(tupletType = it)
                          }
                      },
                      modifier = Modifier.padding(16.dp),
                      highlightColor = selectedColor
                  )
              }
            },
            rhythm = { rhythmPadding ->
                Column {
                    // The clear button appears only while multi-note selection is active, and its
                    // label shows the current selection count.
                    AnimatedVisibility(visible = state.noteLinesState.isMultiNoteSelectionActive.value,
                        modifier = Modifier
                            .padding(bottom = 4.dp)
                            .padding(horizontal = 8.dp)
                    ) {
                        val onClearSelection = remember(state) {
                            {
                                state.noteLinesState.clearMultiNoteSelection()
                            }
                        }
                        Button(
                            onClick = onClearSelection,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp)
                                .padding(bottom = 4.dp)
                        ) {
                            Icon(
                                ImageVector.vectorResource(R.drawable.close_24px),
                                contentDescription = "clear",
                                modifier = Modifier.padding(end = 8.dp)
                            )
                            Text(
                                stringResource(
                                    R.string.n_selected,
                                    state.noteLinesState.numSelected.intValue
                                )
                            )
                        }
                    }
                    // Deleting one line reports a count of 1. The backup is taken before
                    // deleteNoteLine so undo restores the removed line.
                    val onDeleteNoteLine = remember(scope, state, resources) {
                        { noteLineIdx: Int ->
                            scope.handleNoteListBackup(state, snackbarHostState, resources, 1)
                            state.noteLinesState.deleteNoteLine(noteLineIdx)
                        }
                    }
                    // Shares noteLinesState with the selector, so type and volume edits and the
                    // selection act on the same data; contentPadding is the bottom padding
                    // computed by the layout.
                    EditableNoteLines(
                        state = state.noteLinesState,
                        onDeleteNoteLineClicked = onDeleteNoteLine,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        contentPadding = rhythmPadding,
                        highlightColor = selectedColor
                    )

                }
            }, values = paddingValues
        )
    }
}

/**
 * Preview that renders RhythmDialogTestContent inside MetronomeTheme.
 */
@MetronomePreview
@Composable
private fun RhythmDialogTest() {
    MetronomeTheme(false, false, false) {
        RhythmDialogTestContent()
    }
}
