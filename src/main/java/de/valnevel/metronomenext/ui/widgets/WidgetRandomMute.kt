/*
 * Draws a card for one random-mute mixer effect and handles its serialized settings. The card
 * finds its effect by effectKey in metronomeData.mixerEffects and that effect's runtime state in
 * playerData.mixerEffectStates. It shows the mute probability and start cycle, plus a countdown
 * badge while playing. Clicking the card opens a dialog route, and the switch writes a changed
 * copy back through metronomeData. Delete and move go to metronomeData and uiData. The expanded
 * flag is serialized, and changing it calls the listener installed by
 * setOnPropertyChangedListener.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.RandomMuteEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.RandomMuteDialogRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@SerialName("WidgetRandomMute")
@Serializable
class WidgetRandomMute(override val key: Long, val effectKey: Long, @Serializable(with = MutableStateFlowSerializer::class) val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true)): Widget {

    /**
     * Transient, so a deserialized widget holds the no-op until setOnPropertyChangedListener runs.
     * In this class it is only called when the expanded flag changes.
     */
    @Transient
    private var onPropertyChanged = {}

    @OptIn(ExperimentalMaterial3Api::class)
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
        val mixerEffects by metronomeData.mixerEffects.collectAsStateWithLifecycle()
        // This remember has no keys, but derivedStateOf reads the mixerEffects delegate, so it
        // recomputes when the list changes. The value is null when no effect has this key or the
        // match is not a RandomMuteEffect. In that case the card shows as inactive with zero
        // values.
        val randomMuteEffect by remember {
            derivedStateOf {
                mixerEffects.effects.firstOrNull {
                    it.key == effectKey
                } as? RandomMuteEffect
            }
        }
        val mixerEffectStates by playerData.mixerEffectStates.collectAsStateWithLifecycle()
        val mixerEffectState by remember {
            derivedStateOf {
                mixerEffectStates[effectKey]
            }
        }
        val expanded by isExpanded.collectAsStateWithLifecycle()
        val playing by playerData.isPlaying.collectAsStateWithLifecycle()

        // The lambda reads randomMuteEffect when the click happens, not when it is remembered, so
        // the dialog gets the current effect. When that effect is null, a click does nothing.
        val onClick: () -> Unit = remember(onNavigateClicked, this) {
            {
                randomMuteEffect?.let {
                    onNavigateClicked(RandomMuteDialogRoute(it, key))
                }
            }
        }

        val finalModifier = modifier.clickable(onClick = onClick)

        WidgetContainer(
            activated = randomMuteEffect?.isActivated ?: false,
            expanded = expanded,
            onExpandedChanged = remember(this) { { newExpanded -> isExpanded.value = newExpanded; onPropertyChanged() } },
            onActivateChanged = remember(metronomeData) {
                { newIsActivated ->
                    randomMuteEffect?.let {
                        // The effect is not changed in place. A copy with the new flag goes to
                        // modifyEffect.
                        metronomeData.modifyEffect(
                            it.copy(isActivated = newIsActivated)
                        )
                    }
                }
            },
            title = {
                Row() {
                    BadgedBox(
                        badge = {
                            val startInCycles = mixerEffectState?.startInCycles ?: 0L
                            if (
                                randomMuteEffect?.isActivated == true &&
                                playing &&
                                mixerEffectState != null &&
                                startInCycles >= 0L &&
                                startInCycles != Long.MAX_VALUE
                            ) {
                                Badge(
                                    modifier = if (startInCycles == 0L) Modifier.size(5.dp) else Modifier
                                ) {
                                    Text(text = startInCycles.toString())
                                }
                            }
                        }
                    ) {
                        // The collapsed title carries the probability as a percentage, so a
                        // muteProbability of 0.25 is passed to the format string as 25f.
                        val title = if (expanded) {
                            stringResource(id = R.string.random_mute)
                        } else {
                            stringResource(
                                id = R.string.random_mute_probability,
                                100f * (randomMuteEffect?.muteProbability ?: 0f)
                            )
                        }
                        Text(text = title, Modifier.padding(end = 12.dp))
                    }
                }
            },
            onDeleteClicked = remember(metronomeData, this) { { metronomeData.deleteEffect(effectKey) } },
            moveDof = moveDof,
            onMoveClicked = remember(uiData, this) { { offset ->
                uiData.moveWidget(key, offset)
            } },
            switchIcon = WidgetLambdas.WidgetRandomMuteLambdas.randomMuteIcon,
            modifier = finalModifier
        ) {
            Column(modifier = Modifier.padding(it)) {
                Text(stringResource(id = R.string.probability_to_be_muted, 100f * (randomMuteEffect?.muteProbability ?: 0f)))
                // startAtNthCycle is shown one-based, so a stored 0 reads as 1.
                Text(stringResource(id = R.string.start_at_nth_cycle_value, 1 + (randomMuteEffect?.startAtNthCycle ?: 0)))
            }
        }
    }

    override fun isEffect() = true

    /**
     * Returns true only for a RandomMuteEffect whose key equals effectKey. The key alone is not
     * enough.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return effect is RandomMuteEffect && effect.key == effectKey
    }

    /**
     * The new instance gets its own MutableStateFlow seeded with the current expanded value, so
     * the two widgets do not share a flow. It also keeps the same listener.
     */
    fun copy(key: Long = this.key, effectKey: Long = this.effectKey): WidgetRandomMute {
        return WidgetRandomMute(key, effectKey).also {
            it.isExpanded.value = this.isExpanded.value
            it.onPropertyChanged = this.onPropertyChanged
        }
    }
    /**
     * The clone keeps effectKey, so the original and the clone drive the same effect.
     */
    override fun clone(key: Long): WidgetRandomMute {
        return copy(key = key)
    }

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }
}
