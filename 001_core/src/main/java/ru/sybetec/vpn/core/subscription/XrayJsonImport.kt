/*
 * Turns Xray JSON configuration text into ProxyNode values. parse checks that the payload looks
 * like JSON and splits it into one or more config objects. It hands each object to nodesOf, which
 * keeps the outbounds whose protocol is in SUPPORTED and names them from remarks and tags. node
 * then reads the protocol-specific settings, delegating streamSettings to transportOf and
 * securityOf, and gives null when a required field is absent so that the outbound is dropped. The
 * object keeps no mutable state; the Json parser and the protocol set are its only shared values.
 */
package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import ru.sybetec.vpn.core.model.NodeLabel
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode

/**
 * Импорт Xray-JSON-конфигов в [ProxyNode].
 *
 * Каждая запись `outbounds[]` с поддерживаемым протоколом становится отдельным сервером;
 * все конфиги схлопываются в плоский список.
 */
object XrayJsonImport {

    /**
     * Ноды, если [payload] — Xray-JSON, иначе null (не JSON / ни в одном конфиге нет
     * массива `outbounds`). Xray-JSON всегда начинается с `{` или `[`.
     */
    @Suppress("ReturnCount")
    fun parse(payload: String): List<ProxyNode>? {
        // The prefix check rejects share links and other plain-text formats before any JSON
        // parsing is attempted.
        val trimmed = payload.trim()
        if (!trimmed.startsWith('{') && !trimmed.startsWith('[')) return null

        // Malformed JSON is not an error here: it yields null, so the caller can try another
        // format.
        val root = runCatching { json.parseToJsonElement(trimmed) }.getOrNull() ?: return null
        // A top-level array is treated as several configs, and elements that are not objects are
        // skipped.
        val docs = when (root) {
            is JsonArray -> root.mapNotNull { it as? JsonObject }
            is JsonObject -> listOf(root)
            else -> return null
        }
        // null means the payload is not an Xray config at all; once any doc has outbounds, the
        // result is a list, which is empty when no outbound could be converted.
        if (docs.none { it["outbounds"] is JsonArray }) return null

        return docs.flatMap { doc -> nodesOf(doc) }
    }

    private fun nodesOf(doc: JsonObject): List<ProxyNode> {
        // A doc without an outbounds array contributes nothing, even when other docs in the same
        // array do.
        val outbounds = doc["outbounds"] as? JsonArray ?: return emptyList()
        val remarks = doc.string("remarks")
        // Filtering happens before naming, so outbounds with unsupported protocols do not affect
        // the count used below.
        val proxies = outbounds
            .mapNotNull { it as? JsonObject }
            .filter { it.string("protocol") in SUPPORTED }
        return proxies.mapNotNull { outbound ->
            val name = when {
                // With remarks "DE" and a single supported outbound, the name is just "DE"; with
                // two outbounds tagged a and b, they become "DE · a" and "DE · b", and a missing
                // tag leaves "DE · ".
                remarks != null && proxies.size == 1 -> remarks
                remarks != null -> "$remarks · ${outbound.string("tag").orEmpty()}"
                else -> outbound.string("tag") ?: outbound.string("protocol").orEmpty()
            }
            // Any exception while building one node drops only that outbound, not the rest of the
            // config.
            runCatching { node(outbound, NodeLabel.parse(name)) }.getOrNull()
        }
    }

    /**
     * Builds one node from an outbound; the elvis returns inside the constructor arguments abort
     * the whole node with null when a required value is missing.
     */
    @Suppress("ReturnCount", "LongMethod")
    private fun node(outbound: JsonObject, label: NodeLabel): ProxyNode? {
        // An absent settings object becomes empty, so the required-field lookups below end in null
        // instead of throwing.
        val settings = outbound.obj("settings") ?: JsonObject(emptyMap())
        val stream = outbound.obj("streamSettings")
        val name = label.displayName
        val cc = label.countryCode

        return when (outbound.string("protocol")) {
            "vless" -> {
                // Both the nested vnext form and a flat form with address and port directly in
                // settings are accepted; only the first vnext entry and its first user are read.
                val vnext = (settings["vnext"] as? JsonArray)?.firstObj()
                val endpoint = vnext ?: settings
                val user = (endpoint["users"] as? JsonArray)?.firstObj() ?: endpoint
                ProxyNode.Vless(
                    name = name, countryCode = cc,
                    server = endpoint.string("address") ?: return null,
                    port = endpoint.int("port") ?: return null,
                    uuid = user.string("id") ?: return null,
                    flow = user.string("flow").orEmpty(),
                    transport = transportOf(stream) ?: return null,
                    security = securityOf(stream),
                )
            }
            "vmess" -> {
                val vnext = (settings["vnext"] as? JsonArray)?.firstObj()
                val endpoint = vnext ?: settings
                val user = (endpoint["users"] as? JsonArray)?.firstObj() ?: endpoint
                // Beyond the fields shared with VLESS, alterId defaults to 0, and the user's
                // security value, used as encryption, defaults to auto.
                ProxyNode.Vmess(
                    name = name, countryCode = cc,
                    server = endpoint.string("address") ?: return null,
                    port = endpoint.int("port") ?: return null,
                    uuid = user.string("id") ?: return null,
                    alterId = user.int("alterId") ?: 0,
                    encryption = user.string("security") ?: "auto",
                    transport = transportOf(stream) ?: return null,
                    security = securityOf(stream),
                )
            }
            "trojan" -> {
                // Trojan, Shadowsocks and Hysteria read the first servers entry, or settings
                // itself when servers is absent.
                val server = (settings["servers"] as? JsonArray)?.firstObj() ?: settings
                ProxyNode.Trojan(
                    name = name, countryCode = cc,
                    server = server.string("address") ?: return null,
                    port = server.int("port") ?: return null,
                    password = server.string("password") ?: return null,
                    transport = transportOf(stream) ?: return null,
                    security = securityOf(stream),
                )
            }
            "shadowsocks" -> {
                val server = (settings["servers"] as? JsonArray)?.firstObj() ?: settings
                // No transport or security is read for Shadowsocks, so a streamSettings with an
                // unrecognised network does not reject it.
                ProxyNode.Shadowsocks(
                    name = name, countryCode = cc,
                    server = server.string("address") ?: return null,
                    port = server.int("port") ?: return null,
                    method = server.string("method") ?: return null,
                    password = server.string("password") ?: return null,
                )
            }
            "hysteria" -> {
                val server = (settings["servers"] as? JsonArray)?.firstObj() ?: settings
                // Пароль берётся из servers[], иначе из hysteriaSettings.auth.
                val password = server.string("password")
                    ?: stream?.obj("hysteriaSettings")?.string("auth")
                    ?: return null
                ProxyNode.Hysteria2(
                    name = name, countryCode = cc,
                    server = server.string("address") ?: return null,
                    port = server.int("port") ?: return null,
                    password = password,
                    // Hysteria требует шифрования: без security подставляется TLS по умолчанию.
                    security = securityOf(stream).takeIf { it !is Security.None } ?: Security.Tls(),
                )
            }
            "wireguard" -> {
                // WireGuard requires a peers array, and only its first peer is used.
                val peer = (settings["peers"] as? JsonArray)?.firstObj() ?: return null
                val endpoint = peer.string("endpoint") ?: return null
                // For "[2001:db8::1]:51820" the host becomes 2001:db8::1 and the port 51820;
                // splitting at the last colon keeps IPv6 addresses intact, and an endpoint without
                // a numeric port after the last colon drops the node.
                val host = endpoint.substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                val port = endpoint.substringAfterLast(':').toIntOrNull() ?: return null
                // Interface addresses keep only primitive entries, and mtu defaults to 1408 when
                // absent.
                ProxyNode.Wireguard(
                    name = name, countryCode = cc,
                    server = host, port = port,
                    privateKey = settings.string("secretKey") ?: return null,
                    peerPublicKey = peer.string("publicKey") ?: return null,
                    localAddresses = (settings["address"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        .orEmpty(),
                    preSharedKey = peer.string("preSharedKey").orEmpty(),
                    mtu = settings.int("mtu") ?: 1408,
                )
            }
            else -> null
        }
    }

    /**
     * Maps streamSettings.network, compared in lowercase, to a Transport; a missing stream or
     * network means plain TCP, and an unrecognised network gives null, which drops VLESS, VMess
     * and Trojan nodes.
     */
    @Suppress("ReturnCount")
    private fun transportOf(stream: JsonObject?): Transport? {
        val network = stream?.string("network")?.lowercase() ?: ""
        return when (network) {
            "", "raw", "tcp" -> Transport.Tcp
            "ws" -> {
                // Missing wsSettings still yields a WebSocket transport with path "/" and no host.
                val ws = stream?.obj("wsSettings")
                Transport.Ws(
                    path = ws?.string("path") ?: "/",
                    // Host берётся из host, иначе из headers.Host.
                    host = ws?.string("host") ?: ws?.obj("headers")?.string("Host"),
                )
            }
            "grpc" -> Transport.Grpc(
                serviceName = stream?.obj("grpcSettings")?.string("serviceName").orEmpty(),
            )
            "xhttp", "splithttp" -> {
                // xhttpSettings wins over splithttpSettings, whichever of the two network names
                // was used.
                val xh = stream?.obj("xhttpSettings") ?: stream?.obj("splithttpSettings")
                // mode is matched in lowercase, and a missing or unknown value falls back to Auto.
                Transport.Xhttp(
                    path = xh?.string("path") ?: "/",
                    host = xh?.string("host"),
                    mode = when (xh?.string("mode")?.lowercase()) {
                        "stream-up" -> XhttpMode.StreamUp
                        "stream-one" -> XhttpMode.StreamOne
                        "packet-up" -> XhttpMode.PacketUp
                        else -> XhttpMode.Auto
                    },
                )
            }
            "h2", "http" -> {
                // Unlike the other transports, the HTTP/2 path defaults to an empty string, and
                // hosts are read only from a host array, so any other form gives an empty list.
                val h2 = stream?.obj("httpSettings")
                Transport.Http(
                    path = h2?.string("path").orEmpty(),
                    hosts = (h2?.get("host") as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        .orEmpty(),
                )
            }
            "httpupgrade" -> {
                // HTTP upgrade settings default the same way as WebSocket: path "/" and no host.
                val hu = stream?.obj("httpupgradeSettings")
                Transport.HttpUpgrade(
                    path = hu?.string("path") ?: "/",
                    host = hu?.string("host"),
                )
            }
            else -> null // неподдерживаемый транспорт
        }
    }

    /**
     * Derives security from streamSettings.security in lowercase; anything other than reality or
     * tls, including a missing stream, means Security.None.
     */
    private fun securityOf(stream: JsonObject?): Security {
        return when (stream?.string("security")?.lowercase()) {
            "reality" -> stream?.obj("realitySettings")?.let { r ->
                // Публичный ключ может лежать в password вместо publicKey.
                val key = r.string("publicKey") ?: r.string("password") ?: return@let null
                // For REALITY, a missing realitySettings object or a missing key also falls back
                // to Security.None; the fingerprint defaults to chrome, whereas TLS leaves it
                // null.
                Security.Reality(
                    serverName = r.string("serverName"),
                    publicKey = key,
                    shortId = r.string("shortId").orEmpty(),
                    spiderX = r.string("spiderX").orEmpty(),
                    fingerprint = r.string("fingerprint") ?: "chrome",
                )
            } ?: Security.None
            "tls" -> {
                val t = stream?.obj("tlsSettings")
                // allowInsecure is false when absent or not a boolean value, and alpn keeps only
                // primitive entries.
                Security.Tls(
                    serverName = t?.string("serverName"),
                    alpn = (t?.get("alpn") as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                        .orEmpty(),
                    fingerprint = t?.string("fingerprint"),
                    allowInsecure = t?.bool("allowInsecure") ?: false,
                )
            }
            else -> Security.None
        }
    }

    /**
     * Lenient mode lets parse accept some JSON that strict parsing would reject.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * These are the outbound protocol names as written in the config; the hysteria entry is built
     * as a Hysteria2 node.
     */
    private val SUPPORTED = setOf(
        "vless", "vmess", "trojan", "shadowsocks", "hysteria", "wireguard",
    )

    private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
    /**
     * Only the first element is considered, so a non-object first element gives null even when
     * later elements are objects.
     */
    private fun JsonArray.firstObj(): JsonObject? = firstOrNull() as? JsonObject
    /**
     * Non-string primitives such as numbers come back as their text, and an empty value or JSON
     * null counts as absent, so the caller's `?:` defaults also apply to "".
     */
    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)
            ?.takeIf { it.isString || it.content.isNotEmpty() }
            ?.contentOrNull
            ?.takeIf { it.isNotEmpty() }
    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull
    /**
     * A port written as 443 or as "443" gives 443 either way; anything that does not parse as an
     * Int gives null.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toIntOrNull() }
}
