/*
 * Appends a styled suffix to the displayed text without changing the edited value. Only the
 * visible text grows, and offsets are mapped so that the cursor and selection stay within the
 * typed part.
 */
package de.valnevel.metronomenext.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Shows a suffix (e.g. a unit) behind the typed text, in its own style. */
class AppendSuffix(private val suffix: String, private val style: TextStyle) : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val transformed = text + AnnotatedString(suffix, style.toSpanStyle())
        return TransformedText(transformed, object : OffsetMapping {
            override fun originalToTransformed(offset: Int) = offset
            // An offset inside the suffix maps back to the end of the typed text.
            override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
        })
    }
}
