/*
 * Splits a raw node name into an optional two-letter country code and display text. parse trims
 * the name and tries a leading percent-encoded flag first, then two literal regional-indicator
 * code points. If both fail, the code is null and the trimmed name is kept whole.
 */
package ru.sybetec.vpn.core.model

// Разбирает сырое имя узла ("🇷🇺 Node") в код страны и отображаемую часть.
data class NodeLabel(val countryCode: String?, val displayName: String) {
    companion object {
        private const val RI_FIRST = 0x1F1E6
        private const val RI_LAST = 0x1F1FF
        /**
         * Eight leading %XX escapes, four bytes each for the two regional indicators in UTF-8.
         */
        private val PERCENT_PAIR = Regex("^((?:%[0-9A-Fa-f]{2}){4})((?:%[0-9A-Fa-f]{2}){4})")

        fun parse(rawName: String): NodeLabel {
            val name = rawName.trim()
            decodeLeadingPercentFlag(name)?.let { return it }
            val first = name.firstCodePointOrNull()
            if (first == null || !first.isRegionalIndicator()) return NodeLabel(null, name)
            val rest = name.dropCodePoints(1)
            val second = rest.firstCodePointOrNull()
            if (second == null || !second.isRegionalIndicator()) return NodeLabel(null, name)
            // Example: U+1F1F7 minus 0x1F1E6 is 17, giving R, and U+1F1FA gives U, while the rest
            // after the second indicator, " Node", becomes Node.
            return NodeLabel("${first.toLetter()}${second.toLetter()}", rest.dropCodePoints(1).trimSeparators())
        }

        private fun decodeLeadingPercentFlag(name: String): NodeLabel? {
            val match = PERCENT_PAIR.find(name) ?: return null
            val bytes = match.value.split('%').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()
            // Malformed bytes decode to replacement characters rather than throwing, so the
            // indicator check below rejects them.
            val text = bytes.decodeToString()
            val first = text.firstCodePointOrNull() ?: return null
            val second = text.dropCodePoints(1).firstCodePointOrNull() ?: return null
            if (!first.isRegionalIndicator() || !second.isRegionalIndicator()) return null
            return NodeLabel("${first.toLetter()}${second.toLetter()}", name.removeRange(match.range).trimSeparators())
        }

        private fun Int.isRegionalIndicator() = this in RI_FIRST..RI_LAST
        private fun Int.toLetter() = ('A' + (this - RI_FIRST)).toChar()

        private fun String.firstCodePointOrNull(): Int? {
            if (isEmpty()) return null
            val high = this[0]
            return if (high.isHighSurrogate() && length > 1 && this[1].isLowSurrogate()) {
                // Standard UTF-16 pair arithmetic, and a lone high surrogate returns its own char
                // code instead.
                0x10000 + ((high.code - 0xD800) shl 10) + (this[1].code - 0xDC00)
            } else {
                high.code
            }
        }

        private fun String.dropCodePoints(count: Int): String {
            var index = 0
            // A high surrogate always advances two chars when any char follows it, and running
            // past the end returns an empty string.
            repeat(count) { if (index >= length) return ""; index += if (this[index].isHighSurrogate() && index + 1 < length) 2 else 1 }
            return substring(index)
        }

        /**
         * Leading separators are cut after an outer trim, then any whitespace they hid is trimmed
         * again.
         */
        private fun String.trimSeparators() = trim().trimStart('-', '–', '—', '·', '|', ' ').trim()
    }
}
