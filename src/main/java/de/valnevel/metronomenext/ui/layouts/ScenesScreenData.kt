/*
 * Contract between the scenes screen and the object behind it. The screen collects the scene list,
 * whether previous and next scenes exist, the tick bar style and the compact-view flag, and calls
 * back to activate, step through or save scenes.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Context
import android.net.Uri
import de.valnevel.metronomenext.scenes.Scene
import de.valnevel.metronomenext.ui.utils.EditableListData
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** What the scenes screen shows and changes. */
interface ScenesScreenData {
    val editableList: EditableListData<Scene>
    val hasPrevious: Flow<Boolean>
    val hasNext: Flow<Boolean>
    val tickBarStyle: Flow<TickBarStyle>
    /**
     * A StateFlow always holds a current value that can be read without collecting, unlike the
     * plain flows above.
     */
    val compactViewEnabled: StateFlow<Boolean>

    /** Makes the scene active and loads its settings. */
    fun setActiveScene(scene: Scene)
    fun goToPreviousScene(): Scene?
    fun goToNextScene(): Scene?
    fun setCompactView(isEnabled: Boolean)
    /** Writes the scenes as a scene file to the document uri. */
    fun saveScenes(context: Context, uri: Uri, scenes: List<Scene>)
}
