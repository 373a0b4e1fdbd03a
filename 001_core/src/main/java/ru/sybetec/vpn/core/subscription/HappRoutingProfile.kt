/*
 * Turns a routing profile carried as base64 JSON in a happ routing link into the app's
 * RoutingPolicy. parse matches a link prefix, decodes the payload through ShareLinkParser and
 * hands the JSON to fromJson, which coerces GlobalProxy to a string before decoding the data
 * class. encode builds such a link from a profile, and linkFromBody finds the first parsable link
 * in fetched text. toPolicy then filters rules and replaces invalid settings with defaults.
 */
package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.io.encoding.Base64
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy

// Happ routing profile, shared as base64 JSON behind happ://routing/add/ or happ://routing/onadd/.
@Serializable
data class HappRoutingProfile(@SerialName("Name") val name: String = "",
                              @SerialName("RouteOrder") val routeOrder: String = "block-direct-proxy",
                              @SerialName("GlobalProxy") val globalProxy: String = "true",
                              @SerialName("DomainStrategy") val domainStrategy: String = "IPIfNonMatch",
                              @SerialName("RemoteDNSDomain") val remoteDnsDomain: String = "", @SerialName("DomesticDNSIP") val domesticDnsIp: String = "",
                              @SerialName("Geoipurl") val geoIpUrl: String = "", @SerialName("Geositeurl") val geoSiteUrl: String = "",
                              @SerialName("DirectSites") val directSites: List<String> = emptyList(), @SerialName("DirectIp") val directIp: List<String> = emptyList(),
                              @SerialName("ProxySites") val proxySites: List<String> = emptyList(), @SerialName("ProxyIp") val proxyIp: List<String> = emptyList(),
                              @SerialName("BlockSites") val blockSites: List<String> = emptyList(), @SerialName("BlockIp") val blockIp: List<String> = emptyList()) {
    /**
     * When geoAssetsReady is false, usable drops geoip: and geosite: rules, so
     * ["geosite:ru","example.com"] becomes ["example.com"]; every rule list passes through it.
     */
    fun toPolicy(geoAssetsReady: Boolean): RoutingPolicy { fun usable(rules: List<String>) = if (geoAssetsReady) rules else rules.filterNot { it.startsWith("geoip:") || it.startsWith("geosite:") }
        val direct = usable(directSites) to usable(directIp)
        val mode = when {
            // GlobalProxy is compared ignoring case, so "TRUE" counts and any other value gives
            // Manual.
            !globalProxy.equals("true", true) -> RoutingMode.Manual
            // Emptiness is checked after filtering, so a profile whose only direct rule is
            // geoip:ru yields All while geo assets are missing.
            direct.first.isEmpty() && direct.second.isEmpty() -> RoutingMode.All
            else -> RoutingMode.RussiaDirect
        }
        // Fall back to the default order unless routeOrder is a permutation of block, direct and proxy.
        val order = routeOrder.lowercase().split("-").takeIf { it.size == 3 && it.toSet() == setOf("block", "direct", "proxy") } ?: listOf("block", "direct", "proxy")
        return RoutingPolicy(mode, direct.first, direct.second, usable(proxySites), usable(proxyIp), usable(blockSites), usable(blockIp),
            domainStrategy.takeIf { it in listOf("AsIs", "IPIfNonMatch", "IPOnDemand") } ?: "IPIfNonMatch", remoteDnsDomain.takeIf { it.startsWith("https://") } ?: RoutingPolicy().remoteDnsUrl,
            domesticDnsIp.ifBlank { RoutingPolicy().domesticDnsAddress }, order)
    }
    companion object {
        private val prefixes = listOf("happ://routing/add/", "happ://routing/onadd/")
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }
        /**
         * Prefixes match ignoring case; null, blank or unknown links return null, as does a
         * payload that fails base64 decoding.
         */
        fun parse(link: String?): HappRoutingProfile? { val raw = link.orEmpty().trim(); val prefix = prefixes.firstOrNull { raw.startsWith(it, true) } ?: return null
            return fromJson(ShareLinkParser.decodeBase64OrNull(raw.substring(prefix.length)) ?: return null) }
        /**
         * runCatching turns any parse or decode error into null; require rejects JSON objects that
         * carry none of the rule keys or GlobalProxy.
         */
        fun fromJson(body: String): HappRoutingProfile? = kotlin.runCatching { val root = json.parseToJsonElement(body).jsonObject
            // GlobalProxy may arrive as a JSON boolean; turn it into a string primitive
            // before decoding the String field.
            val keys = listOf("DirectSites", "DirectIp", "ProxySites", "ProxyIp", "BlockSites", "BlockIp", "GlobalProxy"); require(root.keys.any { it in keys })
            // A boolean true becomes the string "true"; an object or array here makes
            // jsonPrimitive throw, so fromJson returns null.
            val normalized = root["GlobalProxy"]?.jsonPrimitive?.content?.let { root + ("GlobalProxy" to JsonPrimitive(it)) } ?: root
            json.decodeFromJsonElement<HappRoutingProfile>(JsonObject(normalized))
        }.getOrNull()
        /**
         * Always uses the add prefix and URL-safe base64, and fields left at their defaults are
         * omitted since encodeDefaults is not set.
         */
        fun encode(profile: HappRoutingProfile) = "happ://routing/add/" + Base64.UrlSafe.encode(json.encodeToString(profile).encodeToByteArray())
        /**
         * Text that looks like a link or JSON is kept as is; otherwise it is tried as base64,
         * keeping the raw text if decoding fails.
         */
        fun linkFromBody(body: String): String? { val raw = body.trim().let { if (it.startsWith("happ://") || it.startsWith('{') || "://" in it) it else ShareLinkParser.decodeBase64OrNull(it) ?: it }
            // Each trimmed line is tried in order and the first one parse accepts wins, or null if
            // none does.
            return raw.lineSequence().map { it.trim() }.firstOrNull { parse(it) != null } }
    }
}
