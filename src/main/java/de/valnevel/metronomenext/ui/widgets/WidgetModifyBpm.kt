/*
 * Defines a grid widget that mirrors one speed-changing mixer effect, found by effectKey, and lets
 * the user toggle, delete, move, expand or open that effect. Draw pulls the effect from
 * metronomeData and its live playback state from playerData, each through derived state keyed on
 * effectKey. Edits go back through metronomeData, moves go through uiData, and taps navigate to
 * the effect's dialog route. The expanded flag is the only serialized mutable state, and each
 * change to it made through the container is reported to the listener registered with
 * setOnPropertyChangedListener.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgeDefaults
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.ModifySpeedEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.ModifySpeedEffectDialogRoute
import de.valnevel.metronomenext.ui.utils.toNiceSignedString
import de.valnevel.metronomenext.ui.utils.toNiceString
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@Serializable
@SerialName("WidgetModifyBpm")
class WidgetModifyBpm(
    override val key: Long,
    val effectKey: Long,
): Widget {
    /**
     * Stored in the widget's serialized form through MutableStateFlowSerializer; a newly
     * constructed widget starts expanded.
     */
    @Serializable(with = MutableStateFlowSerializer::class)
    val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Transient, so a deserialized instance holds the no-op default until
     * setOnPropertyChangedListener is called again.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = {}

    override fun setOnPropertyChangedListener(listener: () -> Unit) {
        onPropertyChanged = listener
    }

    /**
     * Unlike a data class copy, this also carries over the current expanded value and the
     * registered listener, so the new instance behaves like the old one apart from the changed
     * keys.
     */
    fun copy(key: Long = this.key, effectKey: Long = this.effectKey) =
        WidgetModifyBpm(key, effectKey).also {
            it.isExpanded.value = isExpanded.value
            it.onPropertyChanged = onPropertyChanged
        }

    /**
     * Does the same transfer as copy but takes a new widget key and keeps effectKey, so the
     * original and the clone both track the same effect.
     */
    override fun clone(key: Long) = WidgetModifyBpm(key, effectKey).also {
        it.isExpanded.value = isExpanded.value
        it.onPropertyChanged = onPropertyChanged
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
        modifier: Modifier,
    ) {
        val mixerEffectsFlow = metronomeData.mixerEffects.collectAsStateWithLifecycle()

        // derivedStateOf, so that only changes of this effect trigger a recomposition
        val effect by remember {
            derivedStateOf {
                mixerEffectsFlow.value.effects.firstOrNull { it.key == effectKey } as? ModifySpeedEffect
            }
        }

        val mixerEffectStatesFlow =
            playerData.mixerEffectStates.collectAsStateWithLifecycle()
        // Looks up this effect's runtime state by key. The value is null when the player holds no
        // state for it, and in that case the badge below is hidden.
        val effectState = remember {
            derivedStateOf { mixerEffectStatesFlow.value[effectKey] }
        }

        val isExpandedState = isExpanded.collectAsStateWithLifecycle()
        val isExpandedValue by isExpandedState

        val isPlaying = playerData.isPlaying.collectAsStateWithLifecycle()

        // A tap opens the effect's dialog with the effect and this widget's key; while no matching
        // effect is in the mixer list, the tap does nothing.
        val clickModifier = modifier.clickable {
            effect?.let { onNavigateClicked(ModifySpeedEffectDialogRoute(it, key)) }
        }

        // Remembered per widget instance so the container receives a stable lambda. The flow is
        // written before the listener fires, so the listener already sees the new value.
        val onExpandedChange = remember(this) {
            { expanded: Boolean ->
                isExpanded.value = expanded
                onPropertyChanged()
            }
        }

        WidgetContainer(
            modifier = clickModifier,
            expanded = isExpandedValue,
            onExpandedChanged = onExpandedChange,
            activated = effect?.isActivated ?: false,
            onActivateChanged = { activated: Boolean ->
                effect?.let {
                    // Writes back a copy with only the activated flag changed; when the effect
                    // cannot be found, the toggle does nothing.
                    metronomeData.modifyEffect(it.copy(isActivated = activated))
                }
            },
            switchIcon = WidgetLambdas.WidgetModifyBpmLambdas.modifyBpmIcon,
            onDeleteClicked = {
                metronomeData.deleteEffect(effectKey)
            },
            moveDof = moveDof,
            onMoveClicked = {
                uiData.moveWidget(key, it)
            },
            title = {
                Row(verticalAlignment = Alignment.Top) {
                    // The badge appears only when the effect is activated, playback is running and
                    // a state exists for this key.
                    BadgedBox(
                        badge = {
                            if (effect?.isActivated == true && isPlaying.value && effectState.value != null) {
                                // Long.MAX_VALUE serves as the no-value marker for the cycle
                                // counters here. When the limit is reached and no stop is pending,
                                // the badge is drawn with a transparent container and the badge
                                // color as its content color.
                                val limitReached = effectState.value?.let {
                                    it.isAtLimit && it.stopInCycles == Long.MAX_VALUE
                                } ?: false
                                Badge(
                                    containerColor = if (limitReached) Color.Transparent else BadgeDefaults.containerColor,
                                    contentColor = if (limitReached) BadgeDefaults.containerColor else contentColorFor(
                                        BadgeDefaults.containerColor
                                    )
                                ) {
                                    // When the state is missing, both counters fall back to
                                    // Long.MAX_VALUE, and that value hides both numbers below.
                                    val nextUpdateInCycles =
                                        effectState.value?.nextUpdateInCycles ?: Long.MAX_VALUE
                                    val stopInCycles =
                                        effectState.value?.stopInCycles ?: Long.MAX_VALUE
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // At the limit, an icon sized at 1.2 times the current
                                        // font size replaces the countdown. Otherwise the cycles
                                        // until the next speed change are shown only when
                                        // non-negative and set: 3 shows as "3", while -1 or
                                        // Long.MAX_VALUE shows nothing.
                                        if (effectState.value?.isAtLimit == true) {
                                            val iconSize = with(LocalDensity.current) {
                                                LocalTextStyle.current.fontSize.toDp() * 1.2f
                                            }
                                            Icon(
                                                imageVector = ImageVector.vectorResource(R.drawable.ic_limit_reached),
                                                contentDescription = null,
                                                modifier = Modifier
                                                    .size(iconSize),
                                            )
                                        } else if (nextUpdateInCycles >= 0L && nextUpdateInCycles != Long.MAX_VALUE) {
                                            Text(nextUpdateInCycles.toString())
                                        }
                                        // The stop countdown does not depend on the branch above,
                                        // so at the limit with a stop pending, the icon and the
                                        // stop count appear side by side.
                                        if (stopInCycles != Long.MAX_VALUE) {
                                            Text(
                                                stopInCycles.toString(),
                                                modifier = Modifier.padding(start = 4.dp)
                                            )
                                        }
                                    }
                                }
                            }
                        },
                    ) {
                        // When expanded, the title is the plain label and the summary moves into
                        // the content; when collapsed, the title itself carries the summary.
                        val text = if (isExpandedState.value) {
                            stringResource(R.string.modify_bpm)
                        } else {
                            // Without an effect, the summary falls back to one cycle and a step of
                            // "1". The cycle count selects the plural form and is also passed as
                            // the second format argument, after the step text.
                            val nCycles = effect?.changeSpeedEveryNthCycle ?: 1
                            val nBpm = effect?.bpmStep?.toNiceSignedString() ?: "1"
                            pluralStringResource(
                                R.plurals.modify_bpm_summary,
                                nCycles,
                                nBpm,
                                effect?.changeSpeedEveryNthCycle ?: 1
                            )
                        }
                        Text(
                            text, modifier = Modifier
                                .padding(end = 12.dp)
                        )
                    }
                }
            },
            content = { insets ->
                Column(modifier = Modifier.padding(insets)) {
                    val nCycles = effect?.changeSpeedEveryNthCycle ?: 1
                    val nBpm = effect?.bpmStep?.toNiceSignedString() ?: "1"
                    Text(
                        pluralStringResource(
                            R.plurals.modify_bpm_summary,
                            nCycles,
                            nBpm,
                            effect?.changeSpeedEveryNthCycle ?: 1
                        )
                    )

                    // When no effect is found, the limit is shown as 0.
                    val limit = effect?.limit ?: 0f
                    Text(
                        stringResource(
                            R.string.modify_bpm_limit,
                            limit.toNiceString()
                        )
                    )
                    if (effect?.stopPlaybackAtLimit == true) {
                        Text(stringResource(R.string.playback_stops_at_limit))
                    }
                }
            }
        )
    }

    /**
     * Matches on both type and key, so an effect of another type that shares the key is not
     * claimed by this widget.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return effect is ModifySpeedEffect && effect.key == effectKey
    }

    /**
     * Marks this widget as one that represents a mixer effect.
     */
    override fun isEffect() = true
}

@Composable
private fun WidgetModifyBpmPreview() {
    MetronomeTheme {

    }
}
