/*
 * Shows a dialog with the app version and, when player metadata is present, three audio details.
 * Dismissing the dialog calls navigateUp.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.valnevel.metronomenext.BuildConfig
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.audio.PlayerMetadata
import de.valnevel.metronomenext.ui.dialogs.MetronomeDialog

/**
 * Shows the app version and, once the player has reported it, its audio API, sample rate and
 * latency.
 */
@Composable
fun AboutDialog(versionInformation: PlayerMetadata?, navigateUp: () -> Unit = {}) {
    MetronomeDialog(
        title = R.string.about,
        icon = R.drawable.info_24px,
        negativeButtonText = R.string.acknowledged,
        onDismiss = navigateUp
    ) {
        // BuildConfig.VERSION_NAME comes from the build, so this line is shown even before the
        // player reports its metadata.
        Text(stringResource(R.string.version, BuildConfig.VERSION_NAME))
        // With null metadata, the dialog holds only the version line.
        if (versionInformation != null) {
            // Each value is passed as the format argument of its own string resource.
            Text(stringResource(R.string.audio_api, versionInformation.audioApi))
            Text(stringResource(R.string.sample_rate, versionInformation.sampleRate))
            Text(stringResource(R.string.latency_millis, versionInformation.latencyMillis))
        }
    }
}
