/*
 * Builds the settings screen as a scrolling list inside a scaffold whose top bar hides while
 * scrolling. Most rows read their current value by collecting a flow from the SettingsData,
 * MetronomeData or SoundsData holder and write changes back through that holder's setters, so the
 * screen keeps no setting state of its own. Rows that lead elsewhere only call the navigation
 * lambdas passed in by the caller. The speed increment slider moves over positions in a fixed
 * table of step sizes rather than over the step value itself, and bpmIndex maps the stored step
 * back to a position. The vibration rows are added only when the device reports hardware support.
 */
package de.valnevel.metronomenext.ui.layouts

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberTopAppBarState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.player.vibratingNoteHasHardwareSupport
import de.valnevel.metronomenext.resources.MetronomeData
import de.valnevel.metronomenext.resources.MetronomeDataTest
import de.valnevel.metronomenext.resources.SettingsData
import de.valnevel.metronomenext.resources.SettingsDataTest
import de.valnevel.metronomenext.resources.SoundsData
import de.valnevel.metronomenext.resources.SoundsDataTest
import de.valnevel.metronomenext.ui.preferences.LanguageSelections
import de.valnevel.metronomenext.ui.preferences.SimplePreference
import de.valnevel.metronomenext.ui.preferences.SliderPreference
import de.valnevel.metronomenext.ui.preferences.SwitchPreference
import de.valnevel.metronomenext.ui.theme.MetronomeTheme
import de.valnevel.metronomenext.ui.utils.bpmString
import de.valnevel.metronomenext.ui.utils.toNiceString
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Maps each night mode to a localized label. The when has no else branch, so a new NightMode value
 * would have to get its own branch here before this compiles.
 */
private fun appearanceSummary(nightMode: SettingsData.NightMode, context: Context) : String = when (nightMode) {
    SettingsData.NightMode.Auto -> context.getString(R.string.system_appearance)
    SettingsData.NightMode.On -> context.getString(R.string.dark_appearance)
    SettingsData.NightMode.Off -> context.getString(R.string.light_appearance)
}

/**
 * Allowed speed increments in BPM, in ascending order. The increment slider's position is an index
 * into this array, so its size sets the number of slider stops and its order sets their sequence.
 */
private val bpmSteps = arrayOf(0.125f, 0.25f, 0.5f, 1f, 2f, 5f, 10f)

/** Index of the entry in bpmSteps which is closest to the given step. */
fun bpmIndex(step: Float): Int {
    // The strict less-than keeps the lower index on a tie: a step of 0.375 lies 0.125 from both
    // 0.25 and 0.5 and yields 1. A step above the table, such as 20, yields 6. A NaN step never
    // compares smaller, so it yields 0.
    var index = 0
    var minDiff = Float.MAX_VALUE
    bpmSteps.forEachIndexed { i, it ->
        val diff = abs(step - it)
        if (diff < minDiff) {
            minDiff = diff
            index = i
        }
    }
    return index
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreferencesScreen(
    settingsData: SettingsData,
    metronomeData: MetronomeData,
    soundsData: SoundsData,
    modifier: Modifier = Modifier,
    onNavigateUp: () -> Unit = {},
    onAppearanceClick: () -> Unit = {},
    onLanguageClick: () -> Unit = {},
    onResetClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onRangeClick: () -> Unit = {},
    onSoundsClick: () -> Unit = {}
) {
    val context = LocalContext.current

    // Keyed on the context, so the hardware check runs again only when the context changes, not on
    // every recomposition.
    val hasHardwareSupport = remember(context) {
        vibratingNoteHasHardwareSupport(context)
    }

    val lazyListState = rememberLazyListState()
    val topAppBarState = rememberTopAppBarState()
    // With the enter-always behavior, the bar slides away on upward scrolling and returns on any
    // downward scroll. The canScroll lambda lets the bar collapse only when the list can actually
    // scroll, so a list that fits on screen keeps the bar fixed. The collapsedFraction test still
    // lets a bar that is already partly collapsed expand again when the list can no longer scroll.
    val scrollBehavior = TopAppBarDefaults.enterAlwaysScrollBehavior(
        state = topAppBarState,
        canScroll = {
            lazyListState.canScrollForward
                    || lazyListState.canScrollBackward
                    || topAppBarState.collapsedFraction > 0f
        })

    // The nested scroll connection passes the list's scroll deltas to the top bar's behavior.
    // Without it the bar would never collapse.
    Scaffold(modifier = modifier.nestedScroll(scrollBehavior.nestedScrollConnection), topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.settings)) },
            navigationIcon = {
                IconButton(onClick = onNavigateUp) {
                    Icon(painter = painterResource(id = R.drawable.arrow_back_24px),
                        contentDescription = stringResource(id = R.string.navigate_back)
                    )
                }
            },
            scrollBehavior = scrollBehavior
        )
    }) { innerPadding ->
        LazyColumn(
            modifier = Modifier.consumeWindowInsets(innerPadding),
            state = lazyListState,
            contentPadding = innerPadding) {
            // The column takes innerPadding as content padding, so rows can scroll under the top
            // bar while the first and last rows stay fully reachable. consumeWindowInsets marks
            // those insets as handled, so inset-aware children do not pad for them a second time.
            item {
                Spacer(modifier = Modifier.height(4.dp))
            }
            item {
                // Read once when the row first enters composition. The first application locale's
                // tag is matched against LanguageSelections. An empty locale list makes the lookup
                // null, and both that case and an unmatched tag fall back to SystemDefault.
                val language = remember {
                    val languageTag = AppCompatDelegate.getApplicationLocales()[0]?.toLanguageTag()
                    LanguageSelections.entries.find { it.tag == languageTag } ?: LanguageSelections.SystemDefault
                }
                SimplePreference(
                    title = stringResource(R.string.language),
                    iconResource = R.drawable.language_24px,
                    modifier = Modifier.clickable(onClick = onLanguageClick),
                    summary = {
                        Text(stringResource(language.resId))
                    }
                )
            }
            item {
                // The summary text is recomputed each time the appearance flow emits.
                val appearance by settingsData.appearance.collectAsStateWithLifecycle()
                SimplePreference(
                    title = stringResource(R.string.appearance),
                    iconResource = R.drawable.ic_appearance,
                    modifier = Modifier.clickable(onClick = onAppearanceClick),
                    summary = appearanceSummary(appearance.mode, context)
                )
            }
            item {
                val screenAlwaysOn by settingsData.screenAlwaysOn.collectAsStateWithLifecycle()
                // The switch writes straight to settingsData. Its checked state changes only after
                // the screenAlwaysOn flow emits the new value.
                SwitchPreference(
                    title = stringResource(R.string.keep_screen_on),
                    checked = screenAlwaysOn,
                    onCheckedChange = { settingsData.setScreenAlwaysOn(it) },
                    iconResource = R.drawable.ic_screen_on
                )
            }
            item {
                // The active bank's name is resolved to text against the current context for the
                // summary.
                val soundBank by soundsData.activeSoundBank.collectAsStateWithLifecycle()
                SimplePreference(
                    title = stringResource(R.string.sounds),
                    iconResource = R.drawable.library_music_24px,
                    modifier = Modifier.clickable(onClick = onSoundsClick),
                    summary = soundBank.name.asString(context)
                )
            }
            item { Spacer(modifier = Modifier.height(10.dp)) }
            item { Text(stringResource(R.string.visualization), modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold) }
            item {
                val visualDelay by settingsData.visualDelayInMillis.collectAsStateWithLifecycle()
                val visualDelayTitle = stringResource(R.string.delay_visual_effects)
                // Across -200 to 200, 399 intermediate steps give 401 stops, one per millisecond.
                // The float is rounded before it is stored, so only whole milliseconds are saved.
                SliderPreference(
                    title = visualDelayTitle,
                    value = visualDelay.toFloat(),
                    valueRange = -200f..200f,
                    steps = 399,
                    onValueChange = { settingsData.setVisualDelay(it.roundToInt()) },
                    iconResource = R.drawable.ic_flash_delay,
                    summary = stringResource(R.string.milliseconds, visualDelay)
                )
            }
            item { Spacer(modifier = Modifier.height(6.dp)) }
            item { Text(stringResource(R.string.speed), modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold) }
            item {
                val bpmStep by metronomeData.beatsPerMinuteStep.collectAsStateWithLifecycle()
                val bpmStepTitle = stringResource(R.string.speed_increment)
                // The range 0 to 6 with 7 - 2 = 5 intermediate steps gives exactly seven stops,
                // one per table entry. Releasing the slider at position 3 stores bpmSteps[3],
                // which is 1. A stored step missing from the table, such as 3, is shown at the
                // nearest entry's position, index 4 for 2. The summary still shows the real stored
                // step.
                SliderPreference(
                    title = bpmStepTitle,
                    value = bpmIndex(bpmStep).toFloat(),
                    valueRange = 0f..(bpmSteps.size - 1).toFloat(),
                    steps = bpmSteps.size - 2,
                    onValueChange = {
                        metronomeData.setBeatsPerMinuteStep(bpmSteps[it.roundToInt()])
                    },
                    iconResource = R.drawable.ic_step,
                    summary = stringResource(R.string.bpm, bpmString(bpmStep, bpmStep))
                )
            }
            item {
                // Shows the current minimum and maximum BPM. They are changed elsewhere, through
                // onRangeClick.
                val bpmLimits by metronomeData.beatsPerMinuteLimits.collectAsStateWithLifecycle()
                SimplePreference(
                    title = stringResource(R.string.speed_limits),
                    iconResource = R.drawable.ic_minmax,
                    modifier = Modifier.clickable(onClick = onRangeClick),
                    summary = stringResource(
                        R.string.limits_from_to_bpm,
                        bpmLimits.min.toNiceString(4),
                        bpmLimits.max.toNiceString(4)
                    )
                )
            }
            item { Spacer(modifier = Modifier.height(10.dp)) }
            // Checked while the list is built, so the whole vibration section, header included, is
            // left out when the device lacks support. The stored vibration values are not touched
            // by this.
            if (hasHardwareSupport) {
                item {
                    Text(
                        stringResource(R.string.vibration),
                        modifier = Modifier.padding(horizontal = 16.dp),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                item {
                    val vibrationEnabled by settingsData.vibrationEnabled.collectAsStateWithLifecycle()
                    SwitchPreference(
                        title = stringResource(R.string.vibrating_notes),
                        checked = vibrationEnabled,
                        onCheckedChange = { settingsData.setVibrationEnabled(it) },
                        iconResource = R.drawable.ic_vibrating_note,
                        )
                }
                item {
                    // Each row collects vibrationEnabled on its own, so it recomposes without
                    // depending on the switch row. Turning vibration off only disables this
                    // slider, and its value is kept. Here 0 to 100 with 99 intermediate steps
                    // gives 101 stops, one per whole percent.
                    val vibratingNoteStrength by settingsData.vibrationStrength.collectAsStateWithLifecycle()
                    val vibratingNoteEnabled by settingsData.vibrationEnabled.collectAsStateWithLifecycle()
                    SliderPreference(
                        title = stringResource(R.string.vibration_strength),
                        value = vibratingNoteStrength.toFloat(),
                        valueRange = 0f..100f,
                        steps = 99,
                        onValueChange = { settingsData.setVibrationStrength(it.roundToInt()) },
                        iconResource = R.drawable.ic_vibrating_note_strength,
                        summary = stringResource(R.string.percent, vibratingNoteStrength),
                        enabled = vibratingNoteEnabled
                    )
                }
                item {
                    val vibratingNoteDelay by settingsData.vibrationDelayMillis.collectAsStateWithLifecycle()
                    val vibratingNoteEnabled by settingsData.vibrationEnabled.collectAsStateWithLifecycle()
                    // Uses the same one-millisecond stops from -200 to 200 as the visual delay
                    // slider, and is likewise disabled while vibration is off.
                    SliderPreference(
                        title = stringResource(R.string.vibration_delay),
                        value = vibratingNoteDelay.toFloat(),
                        valueRange = -200f..200f,
                        steps = 399,
                        onValueChange = { settingsData.setVibrationDelayMillis(it.roundToInt()) },
                        iconResource = R.drawable.ic_vibrating_note_delay,
                        summary = stringResource(R.string.milliseconds, vibratingNoteDelay),
                        enabled = vibratingNoteEnabled
                    )
                }
            }
            item { Spacer(modifier = Modifier.height(10.dp)) }
            // misc stuff
            item { Text(stringResource(R.string.others), modifier = Modifier.padding(horizontal = 16.dp), fontWeight = FontWeight.SemiBold) }
            item {
                // The row has no summary and only calls onResetClick. No settings are reset on
                // this screen.
                SimplePreference(
                    title = stringResource(R.string.reset_all_settings),
                    iconResource = R.drawable.ic_reset,
                    modifier = Modifier.clickable(onClick = onResetClick)
                )
            }
            item {
                SimplePreference(
                    title = stringResource(R.string.about),
                    iconResource = R.drawable.info_24px,
                    modifier = Modifier.clickable(onClick = onAboutClick)
                )
            }
        }
    }
}

@Preview
@Composable
private fun PreferencesPreview() {
    // Uses in-memory test data holders, so the preview shows their initial values.
    MetronomeTheme {
        // Only the three data holders are passed, so every navigation callback keeps its default
        // no-op and taps in the preview do nothing.
        PreferencesScreen(
            SettingsDataTest(),
            MetronomeDataTest(),
            SoundsDataTest()
        )
    }
}
