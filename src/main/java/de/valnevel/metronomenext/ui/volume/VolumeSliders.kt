/*
 * Shows one vertical slider per volume, each ranging from 0 to 1, laid out by DynamicRow,
 * optionally at the given positions. Each volume is paired with its list index so that a slider
 * change reports which entry moved. The composable keeps no state of its own, so the caller must
 * pass the updated list back in, as the preview does.
 */
package de.valnevel.metronomenext.ui.volume

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import de.valnevel.metronomenext.ui.components.DynamicRow
import de.valnevel.metronomenext.ui.components.VerticalSlider
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.mutate
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * Pairs a volume with its list position, which serves both as the callback index and as the item
 * key.
 */
private data class VolumeWithIndex(val index: Int, val volume: Float)

@Composable
fun VolumeSliders(
    volumes: ImmutableList<Float>,
    modifier: Modifier = Modifier,
    positions: ImmutableList<Float>? = null,
    onVolumeChange: (index: Int, volume: Float) -> Unit = {_,_ -> },
) {
    // Rebuilt on every recomposition; for example, volumes [1, 0.5] become (0, 1) and (1, 0.5).
    val volumesWithIndex = volumes.mapIndexed { index, volume -> VolumeWithIndex(index, volume) }.toImmutableList()

    DynamicRow(
        items = volumesWithIndex,
        singleItemContent = { item, itemModifier ->
            VerticalSlider(
                item.volume, 0f, 1f,
                onValueChange = {
                    onVolumeChange(item.index, it)
                },
                modifier = itemModifier)
        },
        // each slider is keyed by its position in the volume list
        obtainKey = { it.index.toLong() },
        modifier = modifier,
        positions = positions
    )
}

@Preview
@Composable
fun VolumeSlidersPreview() {

    MetronomeTheme {

        // Held in state so each slider move replaces the list and recomposes the preview with the
        // new value.
        val volumes = remember { mutableStateOf(persistentListOf(1f, 0.5f, 0.2f, 0.5f, 0.32f)) }
        val positions = remember { persistentListOf(0.1f, 0.2f, 0.5f, 0.6f, 0.8f) }

        VolumeSliders(
            volumes = volumes.value,
            modifier = Modifier
                .padding(4.dp)
                .fillMaxSize(),
            positions = positions,
            onVolumeChange = { index, volume ->
                volumes.value = volumes.value.mutate { it[index] = volume }
            }
        )
    }

}
