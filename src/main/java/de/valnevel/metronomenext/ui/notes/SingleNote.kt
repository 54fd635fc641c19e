/*
 * Turns a note type and duration into a drawable through a per-type table indexed by the
 * duration's base type ordinal. It then draws that drawable as an Icon whose content-colour alpha
 * follows the volume.
 */
package de.valnevel.metronomenext.ui.notes

import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.notes.NoteDuration
import de.valnevel.metronomenext.notes.NoteType
import de.valnevel.metronomenext.notes.getBaseType

/** Glyphs of a note type, for the base durations quarter, eighth and sixteenth (in that order). */
private fun glyphs(type: NoteType) = when (type) {
    // Each array must keep the order quarter, eighth, sixteenth, because SingleNote indexes it by
    // base type ordinal. The when covers every NoteType, so a new type needs a new row here.
    NoteType.C -> intArrayOf(R.drawable.ic_note2_c, R.drawable.ic_note2_c_eighth, R.drawable.ic_note2_c_sixteenth)
    NoteType.CRim -> intArrayOf(R.drawable.ic_note2_c_rim, R.drawable.ic_note2_c_rim_eighth, R.drawable.ic_note2_c_rim_sixteenth)
    NoteType.A -> intArrayOf(R.drawable.ic_note2_a, R.drawable.ic_note2_a_eighth, R.drawable.ic_note2_a_sixteenth)
    NoteType.EPrime -> intArrayOf(R.drawable.ic_note2_ep, R.drawable.ic_note2_ep_eighth, R.drawable.ic_note2_ep_sixteenth)
    NoteType.Pause -> intArrayOf(R.drawable.ic_note2_pause, R.drawable.ic_note2_pause_eighth, R.drawable.ic_note2_pause_sixteenth)
    NoteType.GPrime -> intArrayOf(R.drawable.ic_note2_gp, R.drawable.ic_note2_gp_eighth, R.drawable.ic_note2_gp_sixteenth)
    NoteType.HiHat -> intArrayOf(R.drawable.ic_note2_hihat, R.drawable.ic_note2_hihat_eighth, R.drawable.ic_note2_hihat_sixteenth)
}

/**
 * Glyph of one note, chosen by its type and base duration, in the content colour; a quieter note
 * is drawn fainter.
 * @param volume Volume in [0, 1].
 */
@Composable
fun SingleNote(
    type: NoteType,
    noteLength: NoteDuration,
    volume: Float,
    modifier: Modifier = Modifier,
) {
    // Alpha is 0.3 + 0.7 * volume after clamping: volume 0 gives 0.3, 0.5 gives 0.65, and 1.5 is
    // clamped to 1, so even silent notes stay visible. The null content description leaves the
    // glyph without an accessibility label.
    Icon(
        painterResource(glyphs(type)[noteLength.getBaseType().ordinal]),
        contentDescription = null,
        modifier = modifier,
        tint = LocalContentColor.current.copy(alpha = 0.3f + 0.7f * volume.coerceIn(0f, 1f))
    )
}
