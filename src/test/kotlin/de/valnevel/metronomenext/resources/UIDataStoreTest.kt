/*
 * Checks that UIDataStore keeps the tick-bar style of a visual-ticks widget. The style is set by
 * widget key on a store whose widgets were just replaced wholesale. It is then read back at once
 * from that store, and afterwards from fresh stores until the background write shows.
 */
package de.valnevel.metronomenext.resources

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import de.valnevel.metronomenext.ui.widgets.WidgetList
import de.valnevel.metronomenext.ui.widgets.WidgetVisualTicks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class UIDataStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** A tick-bar style set after the widgets came from a scene is read back by the next store. */
    @Test
    fun tickBarStyleIsStoredAfterASceneChange() {
        val uiData = UIDataStore(context, scope)
        // Replaces all widgets with a single visual-ticks widget of key 7, as when widgets come
        // from a scene.
        uiData.setWidgets(WidgetList(WidgetVisualTicks(7L)))
        // The style is addressed by widget key, so it must be the 7 given above.
        uiData.setTickBarVisualizationStyle(7L, TickBarStyle.Bounce)
        assertEquals(TickBarStyle.Bounce, uiData.mainTickBarStyle.value)

        assertEquals(TickBarStyle.Bounce, reread { it.mainTickBarStyle.value == TickBarStyle.Bounce }
            .mainTickBarStyle.value)
    }

    /** Builds fresh stores until the condition holds: the background write has landed. */
    private fun reread(check: (UIDataStore) -> Boolean): UIDataStore {
        // 40 tries 50 ms apart, about 2 s; on timeout one more store is returned unchecked, so the
        // assertion shows the value it read.
        repeat(40) {
            UIDataStore(context, scope).let { if (check(it)) return it }
            Thread.sleep(50)
        }
        return UIDataStore(context, scope)
    }
}
