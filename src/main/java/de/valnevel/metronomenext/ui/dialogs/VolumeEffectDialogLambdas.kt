/*
 * Exposes a parameterless composable lambda that renders VolumeEffectDialog.
 */
package de.valnevel.metronomenext.ui.dialogs

import androidx.compose.runtime.Composable
import de.valnevel.metronomenext.effects.VolumeEffect

/**
 * Constructor arguments are constants, so each invocation shows the same dialog state.
 */
internal val volumeEffectDialogPreview: @Composable () -> Unit = { VolumeEffectDialog(VolumeEffect(0.7f, true, 0L)) }
