/*
 * Serializable widget that acts as a play/pause button and, while playing, draws a TickBar of the
 * beats in the chosen TickBarStyle. Its only persisted setting is tickBarStyle, exposed read-only
 * through tickBarStyleState and changed by setTickBarStyle, which notifies the property listener.
 * Draw collects the play state and the beat counter from PlayerData and toggles playback on click.
 * It picks the card, circle and icon from the play state and the style. The dropdown opens the
 * style dialog for this widget's key.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.misc.bpmToNanos
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.TickBarStyleDialogRoute
import de.valnevel.metronomenext.ui.visualticks.TickBar
import de.valnevel.metronomenext.ui.visualticks.TickBarStyle
import kotlinx.collections.immutable.persistentListOf
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Serializable
@SerialName("WidgetVisualTicks")
class WidgetVisualTicks(override val key: Long) : Widget {
    /**
     * Serialized through MutableStateFlowSerializer; a new widget starts with the Alternate style.
     */
    @Serializable(with = MutableStateFlowSerializer::class)
    private val tickBarStyle: MutableStateFlow<TickBarStyle> = MutableStateFlow(TickBarStyle.Alternate)
    /**
     * Not serialized; it stays a no-op until setOnPropertyChangedListener installs a listener.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}
    /**
     * Read-only view of the style; writes must go through setTickBarStyle so that the listener
     * fires.
     */
    val tickBarStyleState get() = tickBarStyle.asStateFlow()

    /**
     * The copy gets its own style flow holding the current style, plus the same listener, under
     * the new key.
     */
    override fun clone(key: Long): WidgetVisualTicks {
        return WidgetVisualTicks(key).also {
            it.tickBarStyle.value = tickBarStyle.value
            it.onPropertyChanged = onPropertyChanged
        }
    }

    override fun setOnPropertyChangedListener(listener: () -> Unit) { onPropertyChanged = listener }

    /**
     * Notifies the listener only when the style actually changes, so setting the current style
     * again triggers no callback.
     */
    fun setTickBarStyle(style: TickBarStyle) {
        if (style != tickBarStyle.value) {
            tickBarStyle.value = style
            onPropertyChanged()
        }
    }


    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (navigationResponse: Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier
    ) {
        val isPlaying by playerData.isPlaying.collectAsStateWithLifecycle()
        val beatCounter by playerData.beatCounter.collectAsStateWithLifecycle()
        val tickBarStyle by tickBarStyle.collectAsStateWithLifecycle()

        // Remembered once; its click reads the collected style through the delegate at click time
        // and passes it with this widget's key and two false flags to the style dialog route.
        val dropDownItems = remember {
            persistentListOf(
                WidgetContainerDropDownItem(
                    text = { Text(text = stringResource(R.string.tick_visualization)) },
                    icon = {
                        Icon(
                            painterResource(R.drawable.ic_flash),
                            contentDescription = stringResource(R.string.tick_visualization),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                        )
                    },
                    onClicked = {
                        onNavigateClicked(TickBarStyleDialogRoute(key, tickBarStyle, false, false))
                    },
                    startNewSection = true
                )
            )
        }

        // The card is fixed at 64.dp high and full width; a tap flips playback based on the
        // collected isPlaying value.
        val widgetModifier = modifier
            .height(64.dp)
            .fillMaxWidth()
            .clickable {
                playerData.setIsPlaying(!isPlaying)
            }

        // The card uses surfaceContainer while ticks are drawn and primary otherwise, including
        // whenever the style is Off.
        val surfaceColorPlay = if (isPlaying && tickBarStyle != TickBarStyle.Off)
            MaterialTheme.colorScheme.surfaceContainer
        else
            MaterialTheme.colorScheme.primary
        WidgetContainer(
            modifier = widgetModifier,
            moveDof = moveDof,
            onMoveClicked = { uiData.moveWidget(key, it) },
            color = surfaceColorPlay,
            dropDownMenuItems = dropDownItems,
        ) {
            Box(modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The TickBar is drawn only while playing, with a non-negative beat counter and a
                // style other than Off. The beat length is passed in nanoseconds, converted from
                // the counter's bpm with bpmToNanos.
                if (isPlaying && beatCounter.counterSinceStart >= 0 && tickBarStyle != TickBarStyle.Off) {
                    TickBar(
                        beatCounter.counterSinceStart,
                        beatCounter.startTimeNanos,
                        beatCounter.bpm.beatsPerMinute.bpmToNanos(),
                        modifier = Modifier.fillMaxSize(),
                        MaterialTheme.colorScheme.primary,
                        tickBarStyle
                    )
                }

                // The circle behind the icon is primary while playing with any style other than
                // Blink or Off, and transparent in every other case.
                val color = if (isPlaying) {
                    when (tickBarStyle) {
                        TickBarStyle.Blink -> Color.Transparent
                        TickBarStyle.Off -> Color.Transparent
                        else -> MaterialTheme.colorScheme.primary
                    }
                } else {
                    Color.Transparent
                }

                Surface(
                    shape = CircleShape,
                    color =  color,
                ) {
                    // Shows pause while playing and play while stopped, matching what a tap on the
                    // card will do.
                    if (isPlaying)
                        Icon(imageVector = ImageVector.vectorResource(R.drawable.ic_pause),
                            contentDescription = "pause",
                            modifier = Modifier.padding(8.dp)
                        )
                    else
                        Icon(imageVector = ImageVector.vectorResource(R.drawable.play_arrow_24px),
                            contentDescription = "play",
                            modifier = Modifier.padding(8.dp)
                        )
                }
            }
        }
    }

    /**
     * Not tied to a mixer effect, so matchEffect on the next line never reports a match.
     */
    override fun isEffect() = false
    override fun matchEffect(effect: MixerEffect) = false
}

/**
 * The preview shows only a themed text label, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetVisualTicksPreview() {
    MetronomeTheme {
        Text("Visual ticks")
    }
}
