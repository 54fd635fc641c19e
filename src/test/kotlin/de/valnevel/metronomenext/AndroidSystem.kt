package de.valnevel.metronomenext

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import de.valnevel.metronomenext.player.PlayerService
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The part the Android system plays for the app under Robolectric: it creates the player
 * service and hands its binder to whoever binds it (the activity's media controller). As a rule,
 * it must run before the activity starts.
 */
class AndroidSystem : ExternalResource() {
    lateinit var service: ServiceController<PlayerService>

    public override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        service = Robolectric.buildService(PlayerService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlayerService::class.java), binder)
    }

    public override fun after() {
        service.destroy()
    }

    /** Runs the main looper until the condition holds or the timeout (in real time) passes. */
    fun waitFor(timeoutMillis: Long = 5000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(10)
        }
        return condition()
    }
}

/** A compose rule on MainActivity started with the given intent, e.g. a VIEW of a scene file. */
fun mainActivityRule(intent: Intent) = AndroidComposeTestRule(ActivityScenarioRule<MainActivity>(intent)) { rule ->
    var activity: MainActivity? = null
    rule.scenario.onActivity { activity = it }
    activity!!
}
