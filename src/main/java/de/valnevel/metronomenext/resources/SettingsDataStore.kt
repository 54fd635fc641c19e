/*
 * Keeps the app's settings in one preference store and offers each as a read-only StateFlow plus a
 * setter. Every setting is a private preference handle, made from a key and a default, with a
 * public flow read from that handle. A setter writes through the same handle, so observers of the
 * flow receive the new value. reset hands over to resetAllPreferences for all settings at once.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope

/** The app settings, kept in "settings.dbs". There is one instance per application. */
@Singleton
class SettingsDataStore @Inject constructor(
    @ApplicationContext context: Context,
    val applicationScope: CoroutineScope
) : ResourcesBase("settings.dbs", context, applicationScope), SettingsData {

    /**
     * Appearance is one serializable object under a single key, so all its fields are written and
     * reset together.
     */
    private val appearancePref = createSerializablePreference("appearance", SettingsData.Appearance())
    override val appearance = appearancePref.asStateFlow()

    private val screenAlwaysOnPref = createPreference("screen always on", false)
    override val screenAlwaysOn = screenAlwaysOnPref.asStateFlow()

    private val visualDelayPref = createPreference("visual delay", 0)
    override val visualDelayInMillis = visualDelayPref.asStateFlow()

    private val vibrationEnabledPref = createPreference("vibration enabled", false)
    override val vibrationEnabled = vibrationEnabledPref.asStateFlow()

    /**
     * Default strength is 50; the setter stores whatever Int it gets, so any limits are up to the
     * caller.
     */
    private val vibrationStrengthPref = createPreference("vibration strength", 50)
    override val vibrationStrength = vibrationStrengthPref.asStateFlow()

    private val vibrationDelayPref = createPreference("vibration delay", 0)
    override val vibrationDelayMillis = vibrationDelayPref.asStateFlow()

    override fun setAppearance(appearance: SettingsData.Appearance) = appearancePref.set(appearance)
    override fun setScreenAlwaysOn(screenAlwaysOn: Boolean) = screenAlwaysOnPref.set(screenAlwaysOn)
    override fun setVisualDelay(delayInMillis: Int) = visualDelayPref.set(delayInMillis)
    override fun setVibrationEnabled(enabled: Boolean) = vibrationEnabledPref.set(enabled)
    override fun setVibrationStrength(strength: Int) = vibrationStrengthPref.set(strength)
    override fun setVibrationDelayMillis(delayInMillis: Int) = vibrationDelayPref.set(delayInMillis)

    override fun reset() = resetAllPreferences()
}
