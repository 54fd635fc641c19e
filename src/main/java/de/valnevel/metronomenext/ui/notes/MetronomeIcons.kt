/*
 * Exposes the volume-on and volume-off icons as @Composable getters. Each read calls
 * vectorResource, which can only run inside composition, instead of keeping an ImageVector in the
 * object.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource

import de.valnevel.metronomenext.R

/** Icons of the note editor's volume buttons. */
object MetronomeIcons {
    val VolumeOn: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.ic_volume_up)

    val VolumeOff: ImageVector
        @Composable get() = ImageVector.vectorResource(R.drawable.ic_volume_mute)
}
