/*
 * Serializable widget that shows and edits the volume of the VolumeEffect whose key equals
 * effectKey. Draw finds the effect in MetronomeData.mixerEffects and shows its volume as a slider
 * and a percentage. Slider changes, switch toggles and deletion go back through MetronomeData.
 * Tapping the card opens the effect dialog; expanding or collapsing it stores isExpanded and
 * notifies the property listener. Most callbacks are remembered with keys, so they are rebuilt
 * only when those inputs change, and they read the effect through its state delegate when called.
 */
package de.valnevel.metronomenext.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.effects.MixerEffect
import de.valnevel.metronomenext.effects.VolumeEffect
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.PlayerData
import de.valnevel.metronomenext.resources.ScenesData
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.UIData
import de.valnevel.metronomenext.serializers.MutableStateFlowSerializer
import de.valnevel.metronomenext.ui.navigation.VolumeEffectDialogRoute
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlin.math.roundToInt
import androidx.compose.ui.tooling.preview.Preview
import de.valnevel.metronomenext.ui.theme.MetronomeTheme

@SerialName("WidgetVolume")
@Serializable
class WidgetVolume(
    override val key: Long,
    val effectKey: Long,
    ) : Widget {
    /**
     * Reports true because the widget is bound to a mixer effect through effectKey.
     */
    override fun isEffect() = true

    /**
     * Expansion flag, serialized with the widget and defaulting to true.
     */
    @Serializable(with = MutableStateFlowSerializer::class)
    val isExpanded: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Not serialized; it stays a no-op until setOnPropertyChangedListener installs a listener.
     */
    @Transient
    private var onPropertyChanged: () -> Unit = { }

    /**
     * Unlike clone, this can keep the current key or point at another effect; both methods build a
     * fresh expansion flow with the current value and share the same listener.
     */
    fun copy(key: Long = this.key, effectKey: Long = this.effectKey) : WidgetVolume {
        return WidgetVolume(key, effectKey).also{
            it.isExpanded.value = isExpanded.value
            it.onPropertyChanged = onPropertyChanged
        }
    }

    override fun clone(key: Long) : WidgetVolume {
        return WidgetVolume(key, effectKey).also{
            it.isExpanded.value = isExpanded.value
            it.onPropertyChanged = onPropertyChanged
        }
    }

    /**
     * Matches only a VolumeEffect whose key equals effectKey.
     */
    override fun matchEffect(effect: MixerEffect): Boolean {
        return effect is VolumeEffect && effect.key == effectKey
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
        modifier: Modifier,
    ) {
        val mixerEffects by metronomeData.mixerEffects.collectAsStateWithLifecycle()
        // Null when no effect has the key or the effect is of another type; the callbacks below
        // then do nothing and the display falls back to full volume.
        val volumeEffect by remember{
            derivedStateOf {
                mixerEffects.effects.find { effect -> effect.key == this.effectKey } as? VolumeEffect
            }
        }
        val expanded by this.isExpanded.collectAsStateWithLifecycle()

        // Remembered per navigation callback and widget; it reads volumeEffect at click time and
        // opens the dialog only when the effect exists.
        val onClick: () -> Unit = remember(onNavigateClicked, this) { {
            volumeEffect?.let { effect ->
                onNavigateClicked(VolumeEffectDialogRoute(effect, key))
            }
        } }

        // The expansion callback writes the flag before notifying the listener, so the listener
        // sees the new value. Move forwards this widget's key with the offset to UIData.
        WidgetContainer(
            expanded = expanded,
            onExpandedChanged = remember(this){ {isExpanded -> this.isExpanded.value = isExpanded; onPropertyChanged()}},
            modifier = modifier.clickable(onClick = onClick),
            activated = volumeEffect?.isActivated ?: false,
            onActivateChanged = remember(metronomeData){{isActive ->
                volumeEffect?.let{effect ->
                    metronomeData.modifyEffect(effect.copy(isActivated = isActive))
                }
            }},
            switchIcon = volumeIcon,
            onDeleteClicked = remember(metronomeData, this) {{metronomeData.deleteEffect(effectKey)}},
            moveDof = moveDof,
            onMoveClicked = remember(this, uiData){{offset: Int -> uiData.moveWidget(this.key, offset)}},
            title = {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The collapsed title appends the volume as a rounded percentage, e.g. 0.456
                    // becomes 46; a missing effect shows 100.
                    if (expanded) {
                        Text(text = stringResource(R.string.volume))
                    } else {
                        Text(
                            text = stringResource(
                                R.string.volume_and_percent,
                                volumeEffect?.volume?.times(100f)?.roundToInt() ?: 100
                            )
                        )
                    }
                }
            },
        ) { insets ->
            Row(
                modifier = Modifier.padding(insets),
                verticalAlignment = Alignment.CenterVertically,
            ){
                // same width for all percentage texts, measured for "100 %"
                val textMeasurer = rememberTextMeasurer()
                val density = LocalDensity.current
                val style = LocalTextStyle.current
                val text = stringResource(R.string.percent, 100)

                // Measured again only when the measurer, density, style or text changes, and
                // converted from pixels to dp with the current density.
                val textWidth = remember(textMeasurer, density, style, text) {
                    with(density) {
                        val textLayoutResult = textMeasurer.measure(text, style, density = density)
                        textLayoutResult.size.width.toDp()
                    }
                }

                // The slider uses its default 0 to 1 range and shows 1 when the effect is missing.
                // It is disabled unless the effect is activated, and each change stores a copy of
                // the effect with only the volume replaced.
                Slider(
                    value = volumeEffect?.volume ?: 1f,
                    onValueChange = remember(metronomeData){{value ->
                        volumeEffect?.let{effect ->
                            metronomeData.modifyEffect(effect.copy(volume = value))
                        }
                    }},
                    modifier = Modifier.weight(1f),
                    enabled = volumeEffect?.isActivated ?: false,
                )
                // The text is end-aligned, single-line and has the fixed measured width, so the
                // slider keeps the same length as the number of digits changes.
                Text(
                    text = stringResource(
                        R.string.percent,
                        volumeEffect?.volume?.times(100f)?.roundToInt() ?: 100
                    ),
                    textAlign = TextAlign.End,
                    modifier = Modifier.padding(start = 16.dp).width(textWidth),
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * The preview shows only a themed text label, not the widget itself.
 */
@Preview(showBackground = true)
@Composable
private fun WidgetVolumePreview() {
    MetronomeTheme {
        Text("Volume")
    }
}
