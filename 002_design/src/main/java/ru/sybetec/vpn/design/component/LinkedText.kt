/*
 * Renders text with clickable links. LINK finds http(s) URLs, t.me or telegram.me paths and
 * plus-prefixed phone numbers. annotate copies the text between matches and wraps each match in a
 * link span. toTarget turns each match into the href handed to onOpen on tap.
 */
package ru.sybetec.vpn.design.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import ru.sybetec.vpn.design.theme.Sybetec
import kotlin.text.Regex
import kotlin.text.RegexOption

// Matches an explicit URL, a bare t.me link, or a phone number.
private val LINK = Regex(
    """(https?://\S+)|((?:t\.me|telegram\.me)/\S+)|(\+\d[\d\s()-]{8,}\d)""",
    RegexOption.IGNORE_CASE
)

/**
 * Renders plain text with any links / phone numbers underlined in mint and
 * tappable. All hrefs route through [onOpen].
 */
@Composable
fun LinkedText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = Sybetec.type.bodySmall,
    color: Color = Sybetec.colors.fgDim,
    onOpen: (String) -> Unit = {}
) {
    val colors = Sybetec.colors
    // The annotated string is rebuilt only when text or mint changes, so its link handlers keep
    // the onOpen captured at that build.
    val annotated = remember(text, colors.mint) { annotate(text, colors.mint, onOpen) }
    Text(annotated, modifier, color = color, style = style)
}

private fun annotate(text: String, accent: Color, onOpen: (String) -> Unit): AnnotatedString {
    val linkStyles = TextLinkStyles(SpanStyle(color = accent, textDecoration = TextDecoration.Underline))
    return buildAnnotatedString {
        var last = 0
        LINK.findAll(text).forEach { m ->
            append(text.substring(last, m.range.first))
            val raw = m.value.trimEnd('.', ',', ')', ';')
            val target = toTarget(raw)
            withLink(LinkAnnotation.Url(target, linkStyles) { onOpen(target) }) { append(raw) }
            append(m.value.substring(raw.length)) // re-append trailing punctuation trimmed above
            // Range ends are inclusive, so this is the first index after the match. The final
            // append then adds whatever follows the last match, or the whole text when nothing
            // matched.
            last = m.range.last + 1
        }
        append(text.substring(last))
    }
}

private fun toTarget(s: String): String = when {
    s.startsWith("http://", true) || s.startsWith("https://", true) -> s
    // Phone matches keep only digits and plus, so "+7 (900) 123-45-67" becomes "tel:+79001234567".
    // Bare t.me links fall through to the https prefix.
    s.startsWith("+") || s.first().isDigit() -> "tel:" + s.filter { it.isDigit() || it == '+' }
    else -> "https://$s"
}
