/*
 * Draws a set of tuplet brackets on top of each other in one row, each bracket positioned by its
 * own start and end fractions. A single colour is resolved once and applied to every bracket. The
 * layout is handed to DynamicRow with dragging turned off. The preview shows the component with an
 * explicit colour, with the default colour, squeezed into a narrow width, and with incomplete
 * triplets.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import de.valnevel.metronomenext.notes.TupletData
import de.valnevel.metronomenext.notes.TupletType
import de.valnevel.metronomenext.ui.components.DynamicRow
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/**
 * Keys come from each item's key, so the keys within one list must be distinct. Tuplet gets the
 * type, the start and end fractions, and draws its bottom line only when isComplete is true.
 */
@Composable
fun TupletCollection(
    tuplets: ImmutableList<TupletData>,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    animationSpec: AnimationSpec<Float> = spring(dampingRatio = Spring.DampingRatioMediumBouncy)
) {
    // An unspecified colour falls back to the ambient content colour at composition time. In the
    // second preview no colour is given, so the brackets take the colour Surface provides.
    val colorTmp = color.takeOrElse { LocalContentColor.current }
    DynamicRow(
        items = tuplets,
        obtainKey = { it.key },
        modifier = modifier,
        // all tuplets share the same position: each spans the whole width and draws its own part
        positions = remember(tuplets.size) {
            // The list is rebuilt only when the count changes, not when the tuplets change. For
            // example, three tuplets give [0.5, 0.5, 0.5].
            List(tuplets.size) { 0.5f }.toImmutableList()
        },
        enableDrag = false,
        singleItemContent = { it, modifier ->
            Tuplet(
                tuplet = it.type,
                drawBottomLine = it.isComplete,
                start = it.start,
                end = it.end,
                modifier = modifier.fillMaxSize(),
                color = colorTmp,
                animationSpec = animationSpec,
            )
        }
    )
}

@PreviewLightDark
@Composable
private fun TupletCollection2Preview() {
    MetronomeTheme {
        Surface {
            Column(modifier = Modifier.padding(8.dp)) {
                // The primary colour is passed explicitly, so takeOrElse keeps it unchanged.
                TupletCollection(
                    tuplets = listOf(
                        TupletData(TupletType.Quintuplet, true, 0.1f, 0.5f, 0L),
                        TupletData(TupletType.Triplet, true, 0.6f, 0.9f, 1L),
                    ).toImmutableList(),
                    color = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.requiredHeight(50.dp))
                TupletCollection(
                    tuplets = listOf(
                        TupletData(TupletType.Quintuplet, true, 0.1f, 0.5f, 0L),
                        TupletData(TupletType.Triplet, true, 0.6f, 0.9f, 1L),
                    ).toImmutableList(),
                )
                Spacer(Modifier.requiredHeight(50.dp))
                // The same two tuplets are squeezed into a 50 dp width to show how the fractions
                // scale down.
                TupletCollection(
                    tuplets = listOf(
                        TupletData(TupletType.Quintuplet, true, 0.1f, 0.5f, 0L),
                        TupletData(TupletType.Triplet, true, 0.6f, 0.9f, 1L),
                    ).toImmutableList(),
                    modifier = Modifier.requiredWidth(50.dp),
                )
                Spacer(Modifier.requiredHeight(50.dp))
                // Three triplets with isComplete false, so none of them draws its bottom line.
                TupletCollection(
                    tuplets = listOf(
                    TupletData(TupletType.Triplet, false, 0.2f, 0.2f, 0L),
                        TupletData(TupletType.Triplet, false, 0.5f, 0.5f, 1L),
                        TupletData(TupletType.Triplet, false, 0.8f, 0.8f, 2L),
                    ).toImmutableList(),
                )
            }
        }
    }
}
