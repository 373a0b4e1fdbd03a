/*
 * Converts sing-box JSON, either one config object or an array of them, into ProxyNode entries.
 * parse rejects text that is not a JSON object or array, or that has no typed outbound, and then
 * maps each outbound through node(). node() reads TLS through security() and the transport block
 * through transport(), using small typed accessors that throw on malformed fields. Each outbound
 * that throws or yields null is dropped on its own, so one unsupported entry does not fail the
 * whole import. Options that cannot be carried over are rejected with require rather than silently
 * discarded.
 */
package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import ru.sybetec.vpn.core.model.NodeLabel
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport

object SingBoxJsonImport {
    /**
     * Lenient parsing also accepts loosely formatted JSON, such as unquoted string values.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * A null result means the payload is not in this format. An empty list means the format
     * matched but no outbound was usable, for example a config whose outbounds are all "direct".
     */
    fun parse(payload: String): List<ProxyNode>? {
        val text = payload.trim()
        // This cheap prefix check skips the JSON parser for plain-text payloads.
        if (!text.startsWith('{') && !text.startsWith('[')) return null
        val root = runCatching { json.parseToJsonElement(text) }.getOrNull() ?: return null
        // In an array payload, any element that is not an object is ignored.
        val configs = when (root) {
            is JsonObject -> listOf(root)
            is JsonArray -> root.filterIsInstance<JsonObject>()
            else -> return null
        }
        // The lambda's root shadows the outer root and refers to each config object in turn.
        val outbounds = configs.flatMap { root ->
            (root["outbounds"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        }
        // This gate requires at least one outbound with a non-blank "type" string.
        if (outbounds.none { it.string("type") != null }) return null
        // Errors from require, error or the accessors are caught per outbound, so the failing node
        // is simply skipped.
        return outbounds.mapNotNull { runCatching { it.node() }.getOrNull() }
    }

    private fun JsonObject.node(): ProxyNode? {
        val type = string("type") ?: return null
        // Other outbound types, such as "direct" or "block", yield null and are dropped.
        if (type !in setOf("vless", "vmess", "trojan", "shadowsocks")) return null
        require(!active("detour")) { "Chained outbounds need sing-box" }
        require(obj("multiplex")?.bool("enabled") != true) { "sing-box multiplex is not Xray mux" }
        require(!active("udp_over_tcp"))
        require(!active("network")) { "Per-server network restrictions cannot be discarded" }
        // The server address is also the fallback for the tag and the display name.
        val server = required("server")
        // A missing or out-of-range port, such as 0 or 70000, drops the node. A non-numeric value
        // throws inside int().
        val port = int("server_port")?.takeIf { it in 1..65535 } ?: return null
        val tag = string("tag") ?: server
        // The tag is parsed for a country code and display name; a blank display name falls back
        // to the server.
        val label = NodeLabel.parse(tag)
        val name = label.displayName.ifBlank { server }
        val security = security(obj("tls"))
        // A transport type that is missing or unsupported yields null here, which drops the node.
        val transport = transport(obj("transport"), security) ?: return null
        return when (type) {
            "vless" -> {
                // Only an absent packet_encoding or "xudp" is accepted.
                require(string("packet_encoding") in listOf(null, "xudp"))
                ProxyNode.Vless(name, label.countryCode, server, port, required("uuid"),
                    string("flow").orEmpty(), transport, security)
            }
            "vmess" -> {
                // authenticated_length may be missing or true, but not explicitly false.
                require(!active("packet_encoding")); require(bool("authenticated_length") != false)
                ProxyNode.Vmess(name, label.countryCode, server, port, required("uuid"),
                    int("alter_id") ?: 0, string("security") ?: "auto", transport, security)
            }
            "trojan" -> {
                require(security is Security.Tls) { "Trojan requires TLS" }
                ProxyNode.Trojan(name, label.countryCode, server, port, required("password"), transport, security)
            }
            "shadowsocks" -> {
                // Shadowsocks is accepted only as plain TCP without TLS or plugins.
                require(!active("plugin") && !active("plugin_opts") && security is Security.None && transport is Transport.Tcp)
                ProxyNode.Shadowsocks(name, label.countryCode, server, port, required("method"), required("password"))
            }
            else -> null
        }
    }

    private fun security(tls: JsonObject?): Security {
        // A tls block that is missing, or whose enabled flag is absent or false, means no
        // security.
        if (tls == null || tls.bool("enabled") != true) return Security.None
        // Keys outside this list are allowed only while inactive. For example, "ech": {} passes,
        // but "ech": {"enabled": true} fails.
        require(tls.keys.all { it in setOf("enabled", "server_name", "insecure", "alpn", "utls", "reality") || !tls.active(it) })
        val fp = tls.obj("utls")?.let { if (it.bool("enabled") == true) it.required("fingerprint") else null }
        tls.obj("reality")?.takeIf { it.bool("enabled") == true }?.let {
            require(!tls.active("alpn") && tls.bool("insecure") != true)
            // Reality returns early, and its fingerprint defaults to "chrome" when uTLS is off.
            return Security.Reality(tls.string("server_name"), it.required("public_key"), it.string("short_id").orEmpty(), fingerprint = fp ?: "chrome")
        }
        return Security.Tls(tls.string("server_name"), tls.strings("alpn"), fp, tls.bool("insecure") ?: false)
    }

    private fun transport(value: JsonObject?, security: Security): Transport? {
        // A missing transport or an empty {} object means plain TCP.
        if (value == null || value.isEmpty()) return Transport.Tcp
        val headers = value.obj("headers")
        require(headers == null || headers.keys.all { it.equals("host", true) })
        // headers may hold only a Host key, in any letter case, and its value must be a string.
        val headerHost = headers?.entries?.firstOrNull()?.value?.let { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error("Invalid Host header") }
        // For httpupgrade, the "host" field takes precedence over the Host header. The http
        // transport is mapped only under plain TLS and yields null otherwise, including with
        // Reality.
        return when (value.string("type")) {
            "ws" -> {
                require(!value.active("max_early_data") && !value.active("early_data_header_name"))
                Transport.Ws(value.string("path") ?: "/", headerHost)
            }
            "httpupgrade" -> Transport.HttpUpgrade(value.string("path") ?: "/", value.string("host") ?: headerHost)
            "grpc" -> Transport.Grpc(value.string("service_name").orEmpty())
            "http" -> if (security is Security.Tls) {
                // The http transport must use the default method and no custom headers.
                require(!value.active("method") && (headers == null || headers.isEmpty()))
                Transport.Http(value.string("path") ?: "/", value.strings("host"))
            } else null
            else -> null
        }
    }

    /**
     * A blank string is treated the same as an absent one.
     */
    private fun JsonObject.string(name: String): String? =
        (this[name] as? JsonPrimitive)?.takeIf { it.isString }?.content?.takeIf { it.isNotBlank() }

    private fun JsonObject.required(name: String): String = string(name) ?: error("Missing $name")
    private fun JsonObject.obj(name: String): JsonObject? =
        when (val value = this[name]) {
            // An explicit null counts as absent; any other non-object value throws.
            null, JsonNull -> null
            is JsonObject -> value
            else -> error("Invalid $name")
        }
    /**
     * An absent key gives null, but a value present without an integer reading throws.
     */
    private fun JsonObject.int(name: String): Int? =
        this[name]?.let { (it as? JsonPrimitive)?.intOrNull ?: error("Invalid $name") }
    private fun JsonObject.bool(name: String): Boolean? =
        this[name]?.let { (it as? JsonPrimitive)?.booleanOrNull ?: error("Invalid $name") }

    /**
     * Accepts either a single string or an array of strings; for example, "h2" becomes ["h2"].
     */
    private fun JsonObject.strings(name: String): List<String> =
        when (val value = this[name]) {
            null, JsonNull -> emptyList()
            is JsonPrimitive -> listOf(value.takeIf(JsonPrimitive::isString)?.content ?: error("Invalid $name"))
            is JsonArray -> value.map { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content ?: error("Invalid $name") }
            else -> error("Invalid $name")
        }

    // A field counts as set unless it is missing, null, empty, "false" or "0".
    private fun JsonObject.active(name: String): Boolean =
        when (val value = this[name]) {
            null, JsonNull -> false
            is JsonArray -> value.isNotEmpty()
            is JsonObject -> value.isNotEmpty()
            is JsonPrimitive -> value.content !in setOf("", "false", "0")
        }
}
