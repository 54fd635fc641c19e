/*
 * Hosts the metronome player in a media session service. Hilt fills the stores during
 * super.onCreate, so the player built afterwards gets them. The session wraps that player and is
 * handed to every connecting controller. The scope runs on the main thread and is cancelled when
 * the service is destroyed.
 */
package de.valnevel.metronomenext.player

import androidx.media3.session.MediaSession
import dagger.hilt.android.AndroidEntryPoint
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.SettingsDataStore
import de.valnevel.metronomenext.resources.SoundsDataStore
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The media session service that owns the metronome player; the activity's PlayerController
 * connects to it with a MediaController.
 */
@AndroidEntryPoint
class PlayerService : Hilt_PlayerService() {
    @Inject
    lateinit var metronomeData: MetronomeDataStore
    @Inject
    lateinit var scenesData: ScenesDataStore
    @Inject
    lateinit var settingsData: SettingsDataStore
    @Inject
    lateinit var soundsData: SoundsDataStore
    @Inject
    lateinit var playerControllerExtensions: PlayerControllerExtensions

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // The player gets two separate VibratingNote objects, one as vibrator and one as
        // immediateVibrator.
        val player = MetronomePlayer(
            context = this,
            playerControllerExtensions = playerControllerExtensions,
            metronomeData = metronomeData,
            settingsData = settingsData,
            scenesData = scenesData,
            soundsData = soundsData,
            vibrator = VibratingNote(this, settingsData, soundsData),
            immediateVibrator = VibratingNote(this, settingsData, soundsData),
            parentScope = scope
        )
        mediaSession = MediaSession.Builder(this, player).build()
    }

    /**
     * Every controller gets the same session; after onDestroy it is null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = mediaSession

    override fun onDestroy() {
        // The player is released before its session, and the scope is cancelled only after both
        // are released.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        scope.cancel()
        super.onDestroy()
    }
}
