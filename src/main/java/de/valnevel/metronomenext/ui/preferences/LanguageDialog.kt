/*
 * Lists the app languages as radio lines and applies a choice through AppCompatDelegate's per-app
 * locales. The current choice is read once from the first application locale and matched against
 * the enum tags. A tap sets the locale list and closes the dialog.
 */
package de.valnevel.metronomenext.ui.preferences

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.os.LocaleListCompat
import de.valnevel.metronomenext.R
import de.valnevel.metronomenext.ui.components.RadioButtonLine

/** The app languages; tag is the BCP 47 language tag, null for the system's languages. */
enum class LanguageSelections(val tag: String?, @StringRes val resId: Int) {
    /**
     * Entry order is the order of the lines in the dialog.
     */
    SystemDefault(null, R.string.system_default),
    English("en", R.string.english),
    German("de", R.string.german),
    French("fr", R.string.french),
    Dutch("nl", R.string.dutch),
    Spanish("es", R.string.spanish),
    Romanian("ro", R.string.romanian),
    Russian("ru", R.string.russian),
    Slovak("sk", R.string.slovak),
    Turkish("tr", R.string.turkish),
    Ukrainian("uk", R.string.ukrainian),
    SimplifiedChinese("zh-CN", R.string.simplified_chinese)
}

/** Choosing a language sets it as the app's locale at once and closes the dialog. */
@Composable
fun LanguageDialog(navigateUp: () -> Unit = {}) {
    // Remembered without keys, so the locale is read once while the dialog stays composed. An
    // empty locale list gives a null tag, which matches SystemDefault. Matching is exact, so a
    // stored tag such as en-US finds no entry and also falls back to SystemDefault.
    val current = remember {
        val languageTag = AppCompatDelegate.getApplicationLocales()[0]?.toLanguageTag()
        LanguageSelections.entries.find { it.tag == languageTag } ?: LanguageSelections.SystemDefault
    }
    // There is no confirm button, because a choice applies on tap; the dismiss button only closes
    // the dialog.
    AlertDialog(
        onDismissRequest = navigateUp,
        confirmButton = {},
        dismissButton = { TextButton(onClick = navigateUp, content = abortButtonText) },
        icon = languageIcon,
        title = languageLabel,
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                LanguageSelections.entries.forEach { language ->
                    RadioButtonLine(language == current, language.resId) {
                        // An empty locale list hands the language choice back to the system; any
                        // other tag becomes a one-entry list.
                        AppCompatDelegate.setApplicationLocales(
                            if (language.tag == null) LocaleListCompat.getEmptyLocaleList()
                            else LocaleListCompat.forLanguageTags(language.tag)
                        )
                        navigateUp()
                    }
                }
            }
        }
    )
}
