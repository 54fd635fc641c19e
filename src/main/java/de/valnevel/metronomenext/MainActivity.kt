/*
 * Hosts the app's Compose UI and connects the injected data stores, the player controller and the
 * window to it. onCreate starts coroutines that mirror the screen-always-on setting onto the
 * window and copy mixer effects from the metronome store into the UI store. It then builds the
 * theme and a NavHost that starts at the metronome route. Scene files arriving through VIEW or
 * SEND intents are parsed and pushed into a conflated channel, which a LaunchedEffect drains to
 * open the scenes route. Resume and pause forward the app's foreground state to the player
 * controller extensions.
 */
package de.valnevel.metronomenext

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.core.content.IntentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import dagger.hilt.android.AndroidEntryPoint
import de.valnevel.metronomenext.player.PlayerController
import de.valnevel.metronomenext.player.PlayerControllerExtensions
import de.valnevel.metronomenext.resources.MetronomeDataStore
import de.valnevel.metronomenext.resources.ScenesDataStore
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SettingsDataStore
import de.valnevel.metronomenext.resources.SoundsDataStore
import de.valnevel.metronomenext.resources.UIDataStore
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.scenes.SceneIO
import de.valnevel.metronomenext.ui.navigation.MetronomeRoute
import de.valnevel.metronomenext.ui.navigation.ScenesRoute
import de.valnevel.metronomenext.ui.navigation.mainGraph
import de.valnevel.metronomenext.ui.navigation.preferenceGraph
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var metronomeData: MetronomeDataStore
    @Inject
    lateinit var scenesData: ScenesDataStore
    @Inject
    lateinit var soundsData: SoundsDataStore
    @Inject
    lateinit var settingsData: SettingsDataStore
    @Inject
    lateinit var uiData: UIDataStore

    @Inject
    lateinit var playerControllerExtensions: PlayerControllerExtensions


    /**
     * Assigned in onCreate before setContent and then passed to both navigation graphs, so it must
     * not be read before onCreate runs.
     */
    lateinit var playerController: PlayerController

    /** Channel which is used for loading scenes in case we received a send or view intent. */
    val loadScenesIntentChannel = Channel<List<Scene>>(Channel.CONFLATED)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // Receives the activity's lifecycle together with the injected extensions, which are also
        // told about foreground changes in onResume and onPause.
        playerController = PlayerController(this, lifecycle, playerControllerExtensions)

        lifecycleScope.launch {
            // Collection stops when the activity drops below STARTED and restarts on the next
            // start, so the current setting is applied to the window again each time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                settingsData.screenAlwaysOn.collect { screenAlwaysOn ->
                    if (screenAlwaysOn)
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else
                        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }


        // update information about mixer effects
        lifecycleScope.launch(Dispatchers.Main) {
            // Not wrapped in repeatOnLifecycle, so this keeps collecting until lifecycleScope is
            // cancelled when the activity is destroyed.
            metronomeData.mixerEffects.collect {
                uiData.setMixerEffects(it)
            }
        }

        // Only a fresh start reads the launch intent; after recreation, such as a rotation, the
        // same intent would otherwise load its scenes a second time.
        if (savedInstanceState == null) {
            handleFileLoadingIntent(intent)
        }

        setContent {
            val appearance = settingsData.appearance.collectAsStateWithLifecycle()
            // Auto follows the system setting, while On and Off force dark or light regardless of
            // it.
            val darkTheme = when(appearance.value.mode) {
                SettingsData.NightMode.Auto -> isSystemInDarkTheme()
                SettingsData.NightMode.On -> true
                SettingsData.NightMode.Off -> false
            }
            MetronomeTheme(
                darkTheme = darkTheme,
                dynamicColor = appearance.value.useSystemColorAccents,
                blackNightEnabled = appearance.value.blackNightEnabled
            ) {
                val navController = rememberNavController()

                // The loop suspends until a list arrives. Because the channel is conflated, a list
                // sent before composition starts waits here, and only the newest one survives if
                // several arrive first.
                LaunchedEffect(loadScenesIntentChannel, navController) {
                    for (s in loadScenesIntentChannel) {
                        // Clears everything above the metronome route, so repeated file intents
                        // give metronome then scenes on the back stack instead of piling up scene
                        // screens.
                        navController.popBackStack(MetronomeRoute, inclusive = false, saveState = false)
                        // The scenes travel inside the route itself as a serialized string.
                        navController.navigate(ScenesRoute(SceneIO.serialize(s)))
                    }
                }
                NavHost(
                    navController = navController,
                    startDestination = MetronomeRoute,
                    modifier = Modifier.fillMaxSize()
                ) {
                    mainGraph(
                        navController, metronomeData, playerController,
                        uiData, settingsData, scenesData
                    )
                    preferenceGraph(
                        navController, settingsData, metronomeData, soundsData, playerController
                    )
                }
            }
        }

        // Runs on the IO dispatcher, so this call stays off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            soundsData.deleteSounds(this@MainActivity)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Handled before super, which differs from the order used in the other lifecycle
        // overrides.
        handleFileLoadingIntent(intent)
        super.onNewIntent(intent)
    }

    private fun handleFileLoadingIntent(intent: Intent) {
        // VIEW carries the file as data URI, SEND as EXTRA_STREAM; all other intents are ignored.
        val file = if (intent.action == Intent.ACTION_SEND)
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
        else
            intent.data
        // Returns unless the action is SEND or VIEW and a URI was found; a SEND without
        // EXTRA_STREAM yields null here.
        if ((intent.action != Intent.ACTION_SEND && intent.action != Intent.ACTION_VIEW) || file == null)
            return

        // readFromFile returns a check status together with the parsed scenes; the scenes are used
        // only when the status is Ok.
        val (status, scenes)  = SceneIO.readFromFile(this, file)
        if (status == SceneIO.FileCheck.Ok)
            // trySend never suspends on a conflated channel and replaces any list that has not
            // been consumed yet.
            loadScenesIntentChannel.trySend(scenes)
        else
            SceneIO.toastPotentialFileCheckError(status, this, file)
    }

    /** Override resume behavior.
     * The player controller extensions have to be informed that the app is back in foreground.
     */
    override fun onResume() {
        super.onResume()
        playerControllerExtensions.onAppInForeground()
    }

    /** Override pause behavior.
     * The player controller extensions have to be informed that the app is no longer in the foreground.
     */
    override fun onPause() {
        playerControllerExtensions.onAppInBackground()
        super.onPause()
    }
}
