/*
 * Plays one-shot vibrations for notes through the device's default vibrator. The vibrator is
 * chosen by API level, because VibratorManager exists only from Android 12 (API 31). Length and
 * strength are read from the sound and settings stores on every call, so changes apply from the
 * next note.
 */
package de.valnevel.metronomenext.player

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import de.valnevel.metronomenext.notes.Note
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SoundsData
import kotlin.math.roundToInt

private fun vibrator(context: Context): Vibrator =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
    else
        @Suppress("DEPRECATION") (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

/** True if the device can vibrate. */
fun vibratingNoteHasHardwareSupport(context: Context) = vibrator(context).hasVibrator()

/**
 * Vibrates for notes: as long as the active sound bank's vibration for the note type, at most the
 * note's length, with the strength setting scaled by the note volume.
 */
class VibratingNote(
    context: Context,
    private val settingsData: SettingsData,
    private val soundsData: SoundsData
) {
    private val vibrator = vibrator(context)

    fun vibrate(note: Note, durationInNanoseconds: Long) {
        // The bank's vibration length is capped by the note's length: a 120 bpm quarter of
        // 500,000,000 ns caps it at 500 ms.
        val millis = minOf(soundsData.activeSoundBank.value.vibrationDurationMillis(note.type), durationInNanoseconds / 1_000_000L)
        // A strength of 50 at volume 0.8 gives 255 × 0.5 × 0.8 = 102. A zero length or amplitude
        // skips the call, since createOneShot does not accept them.
        val amplitude = (255 * settingsData.vibrationStrength.value / 100f * note.volume).roundToInt().coerceIn(0, 255)
        if (millis > 0 && amplitude > 0)
            vibrator.vibrate(VibrationEffect.createOneShot(millis, amplitude))
    }
}
