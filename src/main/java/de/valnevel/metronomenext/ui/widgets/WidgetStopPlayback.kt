/*
 * Serializable widget bound by effectKey to one StopPlaybackEffect in the metronome's mixer
 * effects. It shows the configured cycle count and lets the user switch the effect on or off,
 * delete it, or open its dialog. Draw looks up the effect in MetronomeData.mixerEffects and its
 * runtime state in PlayerData.mixerEffectStates, both by effectKey. The widget itself holds only
 * the two keys and its expansion flag. Edits go back through MetronomeData.modifyEffect or
 * deleteEffect, and expansion changes call the installed property listener.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.StopPlaybackEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.StopPlaybackEffectDialogRoute

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Serializable
@SerialName("WidgetStopPlayback")
class WidgetStopPlayback(
    override val key: Long,
    val effectKey: Long,
) : Widget {
    /**
     * Expansion flag, serialized with the widget and defaulting to true.
     */
    @Serializable(with = MutableStateFlowSerializer::class)
    val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Like clone, but it can keep the same key and point at another effectKey; both methods copy
     * the expansion value and the listener into fresh state flows.
     */
    fun copy(key: Long = this.key, effectKey: Long = this.effectKey) = WidgetStopPlayback(
        key = key, effectKey = effectKey
    ).also {
        it.isExpanded.value = isExpanded.value
        it.onPropertyChanged = onPropertyChanged
    }

    override fun clone(key: Long) = WidgetStopPlayback(
        key = key, effectKey = effectKey
    ).also {
        it.isExpanded.value = isExpanded.value
        it.onPropertyChanged = onPropertyChanged
    }

    /**
     * Not serialized; it stays a no-op until setOnPropertyChangedListener installs a listener.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}

    /**
     * Matches only a StopPlaybackEffect whose key equals effectKey; any other effect type or key
     * gives false.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return effect is StopPlaybackEffect && effect.key == effectKey
    }

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }

    @Composable
    override fun Draw(
        metronomeData: MetronomeData,
        playerData: PlayerData,
        settingsData: SettingsData,
        scenesData: ScenesData,
        uiData: UIData,
        onNavigateClicked: (Any) -> Unit,
        moveDof: Widget.MoveDOF,
        modifier: Modifier
    ) {
        // derivedStateOf recomputes the lookup only when the collected effect list changes; if no
        // effect has the key, or the effect has another type, effect is null and the card falls
        // back to defaults.
        val mixerEffects = metronomeData.mixerEffects.collectAsStateWithLifecycle()
        val effect by remember { derivedStateOf {
            mixerEffects.value.effects
                .find { it.key == effectKey } as? StopPlaybackEffect
        } }
        val mixerEffectStates = playerData.mixerEffectStates.collectAsStateWithLifecycle()
        // Runtime state for this effect, or null when the player holds none under effectKey.
        val mixerEffectStatesCurrent by remember { derivedStateOf {
            mixerEffectStates.value[effectKey]
        } }

        val expanded = isExpanded.collectAsStateWithLifecycle()
        val isPlaying = playerData.isPlaying.collectAsStateWithLifecycle()

        // Tapping anywhere on the card opens the effect dialog with the current effect and this
        // widget's key; nothing happens while the effect is missing.
        val clickModifier = modifier.clickable {
            effect?.let {
                onNavigateClicked(StopPlaybackEffectDialogRoute(it, key))
            }
        }

        // A missing effect is shown as deactivated.
        val enabled = effect?.isActivated ?: false

        WidgetContainer(
            modifier = clickModifier,
            expanded = expanded.value,
            onExpandedChanged = {
                isExpanded.value = it
                onPropertyChanged()
            },
            activated = enabled,
            onActivateChanged = remember (metronomeData)  {{ activated ->
                effect?.let {
                    // The callback is remembered per metronomeData but reads effect through its
                    // state delegate, so it copies the latest effect with only isActivated
                    // changed.
                    metronomeData.modifyEffect(it.copy(isActivated = activated))
                }
            }},
            switchIcon = WidgetStopPlaybackLambdas.stopIcon,
            title = {
                Row {
                    // Badge example: with the effect activated, the player running and
                    // stopInCycles at 3, the badge reads 3. A null state, a negative count or
                    // Long.MAX_VALUE hides the badge.
                    BadgedBox(badge = {
                        // remaining cycles until playback stops, only shown while playing
                        val numberOfCyles = mixerEffectStatesCurrent?.stopInCycles ?: 0L
                        if (effect?.isActivated == true &&
                            isPlaying.value &&
                            mixerEffectStatesCurrent != null && numberOfCyles >= 0 && numberOfCyles != Long.MAX_VALUE)
                        {
                            Badge {
                                Text("${numberOfCyles}")
                            }
                        }
                    }) {
                        WidgetStopPlaybackLambdas.stopPlaybackText(this)
                    }
                }
            },
            onDeleteClicked = {
                metronomeData.deleteEffect(effectKey)
            },
            moveDof = moveDof,
            onMoveClicked = {
                uiData.moveWidget(key, it)
            },
            content = {
                Column(modifier = Modifier.padding(it)) {
                    // While the effect is missing, the text falls back to 0 cycles.
                    Text(text = stringResource(R.string.stop_playback_after_n_cycles,
                        effect?.stopAfterNCycles ?: 0L))
                }
            }
            )
    }

    /**
     * Reports true, unlike the non-effect widgets, because this widget is bound to a mixer effect
     * through effectKey.
     */
    override fun isEffect() = true
}

/**
 * The preview shows only a themed text label, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetStopPlaybackPreview() {
    MetronomeTheme {
        Text("Stop playback")
    }
}
