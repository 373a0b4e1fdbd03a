/*
 * Splits share links for the subscription parsers and undoes percent escapes. parse peels the link
 * from the outside in: fragment first, then query, then authority. A '#' or '?' meant for the user
 * info therefore has to be escaped. A broken escape in the user info, a query value or the
 * fragment makes parse return null.
 */
package ru.sybetec.vpn.core.subscription

/**
 * A share link split as `scheme://userInfo@host:port/path?query#fragment`. The user info, query
 * values and fragment are percent-decoded; query names are lower-cased. A port part such as
 * "443,20000-30000" gives port 443 and keeps the whole text in [portRange].
 */
internal class ShareUri(
    val scheme: String,
    val userInfo: String,
    val host: String,
    val port: Int?,
    val portRange: String?,
    val query: Map<String, String>,
    val fragment: String,
) {
    companion object {
        fun parse(link: String): ShareUri? {
            val scheme = link.substringBefore("://", "").lowercase()
            if (scheme.isEmpty()) return null
            val rest = link.substringAfter("://")
            val fragment = rest.substringAfter('#', "")
            val beforeFragment = rest.substringBefore('#')
            val rawQuery = beforeFragment.substringAfter('?', "")
            val authority = beforeFragment.substringBefore('?').substringBefore('/')
            // The last '@' is the split point, so an unescaped '@' stays inside the user info.
            val userInfo = authority.substringBeforeLast('@', "")
            val hostPort = authority.substringAfterLast('@')
            // A bracketed IPv6 host keeps its colons; any other host ends at the first colon.
            val host = if (hostPort.startsWith('[')) hostPort.substringBefore(']').removePrefix("[")
            else hostPort.substringBefore(':')
            if (host.isEmpty()) return null
            val portText = if (hostPort.startsWith('[')) hostPort.substringAfter("]:", "")
            else hostPort.substringAfter(':', "")
            // A repeated name keeps its last value, and a pair with no '=' gets an empty value.
            // The return inside associate leaves parse with null.
            val query = rawQuery.split('&').filter { it.isNotEmpty() }.associate { pair ->
                pair.substringBefore('=').lowercase() to (percentDecode(pair.substringAfter('=', "")) ?: return null)
            }
            // Example: port text "443,20000-30000" gives port 443 from its leading digits and the
            // whole text as portRange; "0" or "70000" gives a null port.
            return ShareUri(
                scheme = scheme,
                userInfo = percentDecode(userInfo) ?: return null,
                host = host,
                port = portText.takeWhile(Char::isDigit).toIntOrNull()?.takeIf { it in 1..65535 },
                portRange = portText.takeIf { it.any { c -> c == ',' || c == '-' } },
                query = query,
                fragment = percentDecode(fragment) ?: return null,
            )
        }
    }
}

/** Decodes `%XX` escapes as UTF-8 and leaves '+' as it is; null for a broken escape. */
fun percentDecode(value: String): String? {
    if ('%' !in value) return value
    val bytes = java.io.ByteArrayOutputStream()
    var i = 0
    while (i < value.length) {
        if (value[i] == '%') {
            val hex = value.substring(i + 1, minOf(i + 3, value.length))
            // A '%' needs two hex digits after it, so "%4" at the end or "%zz" gives null.
            if (hex.length != 2 || hex.any { it.digitToIntOrNull(16) == null }) return null
            bytes.write(hex.toInt(16))
            i += 3
        } else {
            // Plain text between escapes is encoded whole, so surrogate pairs stay together.
            val end = value.indexOf('%', i).takeIf { it >= 0 } ?: value.length
            bytes.write(value.substring(i, end).encodeToByteArray())
            i = end
        }
    }
    // Bytes that are not valid UTF-8 become replacement characters, since decodeToString does not
    // throw by default.
    return bytes.toByteArray().decodeToString()
}
