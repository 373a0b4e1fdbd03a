package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.Serializable

/**
 * Metadata Remnawave-style panels send in subscription response headers.
 *
 * Every field is optional; a subscription without these headers parses to
 * an all-null instance whose only meaningful field is
 * [updateIntervalHours].
 */
@Serializable
data class RemnawaveProfile(
    /** `profile-title`, decoded from base64 when prefixed, display-trimmed. */
    val title: String? = null,
    /** `subscription-userinfo`: `upload=…;download=…;total=…;expire=…`. */
    val userInfo: SubscriptionUserInfo? = null,
    /** `profile-update-interval`, hours, clamped 1..168; default 12. */
    val updateIntervalHours: Int = DEFAULT_UPDATE_INTERVAL_HOURS,
    /** `profile-web-page-url`. https only. */
    val webPageUrl: String? = null,
    /** `support-url`. https only. */
    val supportUrl: String? = null,
    /** `announce`, optionally base64, templates substituted, up to 4096 chars. */
    val announce: String? = null,
    /** `routing` — a `happ://` link. Non-happ values ignored. */
    val routingLink: String? = null,
    /** `autorouting` — https URL only. */
    val autoRoutingUrl: String? = null,
    /** HWID-related enforcement; see [HwidStatus] — absent/false values
     *  mean "not enforced". */
    val hwid: HwidStatus = HwidStatus.NotEnforced
) {
    companion object {
        /** Refresh interval used when the panel doesn't send one. */
        const val DEFAULT_UPDATE_INTERVAL_HOURS = 12

        /**
         * Parse a response's headers through [headers], which returns a
         * header's value by name.  Blank or malformed headers are simply
         * absent from the result, never an error.
         */
        fun parse(headers: (String) -> String?): RemnawaveProfile {
            // Trimmed header value, or null when missing or blank.
            fun header(name: String): String? =
                headers(name)?.trim()?.takeIf { it.isNotEmpty() }

            // Order sets precedence: a limit signal wins over "not supported", which wins over
            // "active"; only the exact value "true" (any case) counts.
            val hwid = when {
                header("x-hwid-max-devices-reached").isTrue() ||
                    header("x-hwid-limit").isTrue() -> HwidStatus.LimitReached
                header("x-hwid-not-supported").isTrue() -> HwidStatus.NotSupported
                header("x-hwid-active").isTrue() -> HwidStatus.Ok
                else -> HwidStatus.NotEnforced
            }
            // Only the support URL goes through presentable; the web page URL keeps its original
            // casing.
            val webPage = header("profile-web-page-url")?.let { httpsOrNull(it) }
            // Kept unformatted here because substituteTemplates formats it itself when filling the
            // marker.
            val support = header("support-url")?.let { httpsOrNull(it) }
            // Truncation runs after decoding, tidying and substitution, so the limits apply to the
            // final text. A non-integer interval such as "12.5" falls back to 12, while "0"
            // becomes 1 and "500" becomes 168.
            return RemnawaveProfile(
                title = header("profile-title")
                    ?.let { decodeMaybeBase64(it) }
                    ?.let { tidy(it) }
                    ?.take(MAX_TITLE),
                userInfo = header("subscription-userinfo")?.let { parseUserInfo(it) },
                updateIntervalHours = header("profile-update-interval")?.toIntOrNull()
                    ?.coerceIn(1, 168) ?: DEFAULT_UPDATE_INTERVAL_HOURS,
                webPageUrl = webPage,
                supportUrl = support?.let { presentable(it) },
                announce = header("announce")
                    ?.let { decodeMaybeBase64(it) }
                    ?.let { substituteTemplates(it, support) }
                    ?.take(MAX_ANNOUNCE),
                routingLink = header("routing")
                    ?.takeIf { it.startsWith("happ://", ignoreCase = true) },
                autoRoutingUrl = header("autorouting")?.let { httpsOrNull(it) },
                hwid = hwid
            )
        }

        internal fun parseUserInfo(raw: String): SubscriptionUserInfo? {
            val fields = raw.split(';').mapNotNull { part ->
                val key = part.substringBefore('=').trim().lowercase()
                // A part without '=' gets an empty value, which fails toLongOrNull. So
                // "upload=10;download=x;total" yields only upload=10.
                val value = part.substringAfter('=', "").trim().toLongOrNull()
                // toMap keeps the last value when a key repeats.
                if (key.isEmpty() || value == null) null else key to value
            }.toMap()
            // Unknown keys alone, such as "foo=1", still pass this check and give an instance with
            // every field null.
            if (fields.isEmpty()) return null
            return SubscriptionUserInfo(
                upload = fields["upload"],
                download = fields["download"],
                total = fields["total"],
                expire = fields["expire"],
            )
        }

        private fun String?.isTrue(): Boolean =
            this?.equals("true", ignoreCase = true) ?: false

        internal fun httpsOrNull(value: String): String? =
            value.takeIf { it.startsWith("https://", ignoreCase = true) }

        /** Lowercases the scheme and host of [url], leaving the rest as is. */
        internal fun presentable(url: String): String {
            val scheme = url.indexOf("://")
            if (scheme < 0) return url
            val rest = url.substring(scheme + 3)
            val slash = rest.indexOf('/')
            val host = if (slash < 0) rest else rest.substring(0, slash)
            val path = if (slash < 0) "" else rest.substring(slash)
            return url.substring(0, scheme).lowercase() + "://" + host.lowercase() + path
        }

        /**
         * Replace the "{{SS_SUPPORT_LINK}}" marker with the presentable
         * support URL when one is set; any remaining "{{…}}" markers are
         * removed, then the text is tidied.
         */
        internal fun substituteTemplates(text: String, supportUrl: String?): String {
            // A blank support URL leaves the marker in place for the per-line removal below to
            // strip.
            val withLink = if (supportUrl.isNullOrBlank()) text
            else text.replace(SUPPORT_MARKER, presentable(supportUrl))
            return tidy(withLink.lines().joinToString("\n") { line ->
                line.replace(ANY_MARKER, "").trimEnd()
            })
        }

        /** Collapse space runs, trim each line and collapse blank-line runs. */
        internal fun tidy(text: String): String =
            text.lineSequence()
                .map { it.replace(REPEATED_SPACE, " ").trim() }
                .joinToString("\n")
                .replace(REPEATED_BLANK_LINE, "\n\n")
                .trim()

        /**
         * Decode `base64:<payload>` into its plaintext.  Values without the
         * prefix are returned as is; an undecodable payload is used
         * verbatim.
         */
        internal fun decodeMaybeBase64(value: String): String {
            val prefix = "base64:"
            // The prefix matches in any case, e.g. "BASE64:".
            if (!value.startsWith(prefix, ignoreCase = true)) return value
            val payload = value.substring(prefix.length).trim()
            // On failure the prefix is still dropped; only the payload is returned.
            return ShareLinkParser.decodeBase64OrNull(payload) ?: payload
        }

        private const val MAX_TITLE = 256
        private const val MAX_ANNOUNCE = 4096
        /**
         * Only runs of two or more are collapsed; a single tab between words is kept.
         */
        private val REPEATED_SPACE = Regex("[ \\t\\u00A0]{2,}")
        /**
         * Three or more newlines collapse to one blank line.
         */
        private val REPEATED_BLANK_LINE = Regex("\n{3,}")
        private val SUPPORT_MARKER =
            Regex("""\{\{\s*SS_SUPPORT_LINK\s*\}\}""")
        private val ANY_MARKER = Regex("""\{\{[^}]*\}\}""")
    }
}
