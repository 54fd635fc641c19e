/*
 * Holds the settings in memory: each value is a private MutableStateFlow exposed read-only, and
 * each setter just replaces that flow's value. It needs no context or scope, so it can be used
 * wherever a SettingsData is wanted without storage.
 */
package de.valnevel.metronomenext.resources

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory SettingsData with the defaults of SettingsDataStore. Nothing is persisted, and reset
 * restores the defaults.
 */
class SettingsDataTest : SettingsData {
    /**
     * These initial values must match the defaults in SettingsDataStore and the values written by
     * reset.
     */
    private val _appearance = MutableStateFlow(SettingsData.Appearance())
    override val appearance = _appearance.asStateFlow()
    private val _screenAlwaysOn = MutableStateFlow(false)
    override val screenAlwaysOn = _screenAlwaysOn.asStateFlow()
    private val _visualDelayInMillis = MutableStateFlow(0)
    override val visualDelayInMillis = _visualDelayInMillis.asStateFlow()
    private val _vibrationEnabled = MutableStateFlow(false)
    override val vibrationEnabled = _vibrationEnabled.asStateFlow()
    private val _vibrationStrength = MutableStateFlow(50)
    override val vibrationStrength = _vibrationStrength.asStateFlow()
    private val _vibrationDelayMillis = MutableStateFlow(0)
    override val vibrationDelayMillis = _vibrationDelayMillis.asStateFlow()

    override fun setAppearance(appearance: SettingsData.Appearance) { _appearance.value = appearance }
    override fun setScreenAlwaysOn(screenAlwaysOn: Boolean) { _screenAlwaysOn.value = screenAlwaysOn }
    override fun setVisualDelay(delayInMillis: Int) { _visualDelayInMillis.value = delayInMillis }
    override fun setVibrationEnabled(enabled: Boolean) { _vibrationEnabled.value = enabled }
    override fun setVibrationStrength(strength: Int) { _vibrationStrength.value = strength }
    override fun setVibrationDelayMillis(delayInMillis: Int) { _vibrationDelayMillis.value = delayInMillis }

    /**
     * Resets through the public setters, so observers of each flow see the default arrive; a
     * setting that already holds its default emits nothing, since a StateFlow skips equal values.
     */
    override fun reset() {
        setAppearance(SettingsData.Appearance())
        setScreenAlwaysOn(false)
        setVisualDelay(0)
        setVibrationEnabled(false)
        setVibrationStrength(50)
        setVibrationDelayMillis(0)
    }
}
