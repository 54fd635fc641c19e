/*
 * Declares the app settings as read-only state flows, each with its own setter, plus reset() for
 * all of them.
 */
package de.valnevel.metronomenext.resources

import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

/** App settings. */
interface SettingsData {
    enum class NightMode { Auto, On, Off }

    /**
     * @param mode Dark mode: follow the system, on or off.
     * @param useSystemColorAccents Use the system's (dynamic) colours.
     * @param blackNightEnabled Black background in dark mode.
     */
    @Serializable
    data class Appearance(
        val mode: NightMode = NightMode.Auto,
        val useSystemColorAccents: Boolean = true,
        val blackNightEnabled: Boolean = false
    )

    val appearance: StateFlow<Appearance>
    val screenAlwaysOn: StateFlow<Boolean>
    /** Delay of visual effects in milliseconds, -200..200. */
    val visualDelayInMillis: StateFlow<Int>
    val vibrationEnabled: StateFlow<Boolean>
    /** Vibration strength in percent. */
    val vibrationStrength: StateFlow<Int>
    /** Delay of vibrations in milliseconds, -200..200. */
    val vibrationDelayMillis: StateFlow<Int>

    fun setAppearance(appearance: Appearance)
    fun setScreenAlwaysOn(screenAlwaysOn: Boolean)
    fun setVisualDelay(delayInMillis: Int)
    fun setVibrationEnabled(enabled: Boolean)
    /**
     * VibratingNote maps 100 to the full amplitude 255 and clamps the product to 0..255, so values
     * above 100 saturate.
     */
    fun setVibrationStrength(strength: Int)
    fun setVibrationDelayMillis(delayInMillis: Int)
    fun reset()
}
