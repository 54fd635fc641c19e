package de.valnevel.metronomenext.ui.widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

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
    // Each value is read as Compose state, so a change in any flow recomposes and re-evaluates the
    // check below.
    val bpm by metronomeData.beatsPerMinute.collectAsStateWithLifecycle()
    val rhythm by metronomeData.rhythm.collectAsStateWithLifecycle()
    val beatDuration by metronomeData.beatDurationType.collectAsStateWithLifecycle()
    val effects by metronomeData.mixerEffects.collectAsStateWithLifecycle()

    // All five inputs are keys; dropping one would keep a stale result after that value changes.
    return remember(scene, bpm, rhythm, beatDuration, effects) {
        // A null scene always counts as unmodified; effects are compared by equals, not identity.
        scene != null && (scene.bpm != bpm || scene.rhythm != rhythm ||
                scene.noteDuration != beatDuration || scene.effects != effects)
    }
}

@Preview(showBackground = true)
@Composable
private fun WidgetRhythmPreview() {
    MetronomeTheme {
        Text("Rhythm")
    }
}

@Preview(showBackground = true)
@Composable
private fun WidgetRhythmPreview2() {
    MetronomeTheme {
        Text("Rhythm2")
    }
}
