package ru.sybetec.vpn.core.subscription

import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import ru.sybetec.vpn.core.model.NodeLabel
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode

/**
 * Parses subscription payloads: sing-box or Xray JSON, or (optionally base64-encoded) lines of
 * `vless://…`, `vmess://…`, `trojan://…`, `ss://…`, `hysteria2://…`, `hy2://…`, `tt://?…`.
 * Malformed lines are skipped, not fatal — one bad node must not sink the whole subscription.
 *
 * Pure JVM: no android.* anywhere here.
 */
object ShareLinkParser {

    /**
     * ignoreUnknownKeys lets vmess bodies carry extra fields without failing, and isLenient
     * relaxes JSON quoting rules when parsing them.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Parses a raw subscription payload into [ProxyNode]s, skipping bad lines and dropping
     * information rows.
     */
    fun parseAll(payload: String): List<ProxyNode> = SingBoxJsonImport.parse(payload)
        ?.filterNot(::isInformationRow)
        ?: XrayJsonImport.parse(payload)
            ?.filterNot(::isInformationRow)
        ?: decodeIfBase64(payload.trim())
            .let { text ->
                SingBoxJsonImport.parse(text)?.filterNot(::isInformationRow)
                    ?: XrayJsonImport.parse(text)?.filterNot(::isInformationRow)
                    ?: text.lineSequence()
                        .map { it.trim() }
                        .filter { it.isNotEmpty() && !it.startsWith('#') && !it.startsWith("//") }
                        .mapNotNull(::parse)
                        .filterNot(::isInformationRow)
                        .toList()
            }

    private fun isInformationRow(node: ProxyNode): Boolean =
        node.server in PLACEHOLDER_HOSTS || node.port == 404

    /**
     * Matching is exact string equality, so "Example.com" or "localhost" are not treated as
     * placeholders.
     */
    private val PLACEHOLDER_HOSTS = setOf("0.0.0.0", "127.0.0.1", "::", "example.com")

    fun parse(link: String): ProxyNode? {
        if (link.startsWith("tt://?", ignoreCase = true)) {
            val endpoint = TrustTunnelEndpoint.parseDeepLink(link) ?: return null
            val nodeName = endpoint.name ?: endpoint.hostname
            val label = NodeLabel.parse(nodeName)
            return ProxyNode.TrustTunnel(label.displayName, label.countryCode, endpoint)
        }
        val uri = ShareUri.parse(link) ?: return null
        // vmess receives the raw link rather than the ShareUri, because its body is base64 JSON
        // rather than user@host:port. Exceptions such as jsonPrimitive failing on a nested value
        // are swallowed here.
        return runCatching {
            when (uri.scheme) {
                "vless" -> vless(uri)
                "vmess" -> vmess(link)
                "trojan" -> trojan(uri)
                "ss" -> shadowsocks(uri)
                "hysteria2", "hy2" -> hysteria2(uri)
                else -> null
            }
        }.getOrNull()
    }

    // --- vless://uuid@host:port?params#name -------------------------------------------------

    private fun vless(uri: ShareUri): ProxyNode? {
        val label = labelOf(uri)
        // Each `?: return null` inside the argument list leaves vless before anything is
        // constructed. This happens when the port is missing, the uuid is blank, the transport is
        // quic, or a REALITY key is absent.
        return ProxyNode.Vless(
            name = label.displayName,
            countryCode = label.countryCode,
            server = uri.host,
            port = uri.port ?: return null,
            uuid = uri.userInfo.ifBlank { return null },
            flow = uri.query["flow"].orEmpty(),
            transport = transportOf(uri) ?: return null,
            // VLESS defaults to no encryption when security= is absent.
            security = securityOf(uri, tlsByDefault = false) ?: return null,
        )
    }

    // --- trojan://password@host:port?params#name --------------------------------------------

    private fun trojan(uri: ShareUri): ProxyNode? {
        val label = labelOf(uri)
        return ProxyNode.Trojan(
            name = label.displayName,
            countryCode = label.countryCode,
            server = uri.host,
            port = uri.port ?: return null,
            password = uri.userInfo.ifBlank { return null },
            transport = transportOf(uri) ?: return null,
            // Trojan defaults to TLS when security= is absent.
            security = securityOf(uri, tlsByDefault = true) ?: return null,
        )
    }

    // --- vmess://base64({json}) -------------------------------------------------------------

    private fun vmess(link: String): ProxyNode? {
        // Drops the scheme and any #fragment before decoding, so only the base64 body reaches the
        // decoder.
        val body = decodeBase64OrNull(link.substringAfter("://").substringBefore('#')) ?: return null
        val obj = runCatching { json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null

        val server = obj.field("add") ?: return null
        val port = obj.field("port")?.toIntOrNull() ?: return null
        val uuid = obj.field("id") ?: return null
        // A missing or non-numeric aid becomes 0, and a missing scy becomes "auto".
        val alterId = obj.field("aid")?.toIntOrNull() ?: 0
        val cipher = obj.field("scy") ?: "auto"
        // Only a tls value equal to "tls", ignoring case, enables TLS. Any other value, including
        // an empty one, yields Security.None with no REALITY handling.
        val tls = obj.field("tls").orEmpty().equals("tls", ignoreCase = true)
        // The SNI comes from sni and falls back to the host field when sni is absent or blank.
        val sni = obj.field("sni", "host")
        val net = obj.field("net").orEmpty().lowercase()

        // An empty or unknown net becomes Tcp. Path defaults differ: "/" for ws, httpupgrade and
        // xhttp, but "" for grpc and h2/http.
        val transport = when (net) {
            "ws" -> Transport.Ws(obj.field("path") ?: "/", obj.field("host"))
            "grpc" -> Transport.Grpc(obj.field("path") ?: "")
            "h2", "http" -> Transport.Http(obj.field("path") ?: "", listOfNotNull(obj.field("host")))
            "httpupgrade" -> Transport.HttpUpgrade(obj.field("path") ?: "/", obj.field("host"))
            "xhttp", "splithttp" -> Transport.Xhttp(obj.field("path") ?: "/", obj.field("host"))
            // QUIC fields in vmess JSON are non-standard; reject instead of inventing semantics.
            "quic" -> return null
            else -> Transport.Tcp
        }
        val security = if (tls) Security.Tls(sni) else Security.None

        // The name comes from ps, or from the server when ps is missing. It falls back to the
        // server again if parsing leaves a blank display name.
        val label = NodeLabel.parse(obj.field("ps") ?: server)
        return ProxyNode.Vmess(
            name = label.displayName.ifBlank { server },
            countryCode = label.countryCode,
            server = server,
            port = port,
            uuid = uuid,
            alterId = alterId,
            encryption = cipher,
            transport = transport,
            security = security,
        )
    }

    // --- ss://... ---------------------------------------------------------------------------

    private fun shadowsocks(uri: ShareUri): ProxyNode? {
        val label = labelOf(uri)
        val port = uri.port ?: return null

        // userinfo is either base64 of "method:password" or the cleartext "method:password";
        // accept both.
        val methodPassword = uri.userInfo
            .takeIf { it.contains(':') && !looksBase64(it) }
            ?: decodeBase64OrNull(uri.userInfo)
            ?: return null
        // The split happens at the first colon, so passwords may contain colons: "aes-256-gcm:a:b"
        // gives method "aes-256-gcm" and password "a:b". Input with no colon yields an empty
        // password and is rejected just below.
        val method = methodPassword.substringBefore(':')
        val password = methodPassword.substringAfter(':', "")
        if (method.isBlank() || password.isBlank()) return null

        return ProxyNode.Shadowsocks(
            name = label.displayName,
            countryCode = label.countryCode,
            server = uri.host,
            port = port,
            method = method,
            password = password,
            plugin = uri.query["plugin"].orEmpty(),
        )
    }

    // --- hysteria2://password@host:port?params#name -----------------------------------------

    private fun hysteria2(uri: ShareUri): ProxyNode? {
        // hysteria2 uses TLS unless security= says otherwise. An absent port range or obfs becomes
        // an empty string, and hop-interval defaults to "20s".
        val label = labelOf(uri)
        return ProxyNode.Hysteria2(
            name = label.displayName,
            countryCode = label.countryCode,
            server = uri.host,
            port = uri.port ?: return null,
            password = uri.userInfo.ifBlank { return null },
            portRange = uri.portRange.orEmpty(),
            obfsType = uri.query["obfs"].orEmpty(),
            obfsPassword = uri.query["obfs-password"].orEmpty(),
            hopInterval = uri.query["hop-interval"] ?: "20s",
            security = securityOf(uri, tlsByDefault = true) ?: return null,
        )
    }

    // --- shared ----------------------------------------------------------------------------

    /** Names the node from the `#fragment`, falling back to the host if it is blank. */
    private fun labelOf(uri: ShareUri): NodeLabel {
        // A blank fragment uses the host as the name. A host is also substituted when
        // NodeLabel.parse returns a blank display name.
        val label = NodeLabel.parse(uri.fragment.ifBlank { uri.host })
        return if (label.displayName.isBlank()) label.copy(displayName = uri.host) else label
    }

    private fun transportOf(uri: ShareUri): Transport? {
        // The type value is lowercased, and an absent type means Tcp. Query keys are looked up as
        // given, which is why grpc tries both "servicename" and "serviceName".
        return when (uri.query["type"].orEmpty().lowercase()) {
            "ws", "websocket" -> Transport.Ws(
                path = uri.query["path"] ?: "/",
                host = uri.query["host"],
            )
            "grpc" -> Transport.Grpc(serviceName = uri.query["servicename"] ?: uri.query["serviceName"] ?: "")
            "h2", "http" -> Transport.Http(
                path = uri.query["path"] ?: "",
                hosts = uri.query["host"]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty).orEmpty(),
            )
            "httpupgrade" -> Transport.HttpUpgrade(
                path = uri.query["path"] ?: "/",
                host = uri.query["host"],
            )
            "xhttp", "splithttp" -> Transport.Xhttp(
                path = uri.query["path"] ?: "/",
                host = uri.query["host"],
                mode = when (uri.query["mode"].orEmpty().lowercase()) {
                    "packet-up" -> XhttpMode.PacketUp
                    "stream-up" -> XhttpMode.StreamUp
                    "stream-one" -> XhttpMode.StreamOne
                    else -> XhttpMode.Auto
                },
            )
            // QUIC is rejected by returning null; falling through to Tcp would silently change
            // the node's meaning.
            "quic" -> null
            else -> Transport.Tcp
        }
    }

    /**
     * SNI precedence is sni, then peer, then the link host. A blank fp counts as absent, so TLS
     * gets a null fingerprint while REALITY gets "chrome".
     */
    private fun securityOf(uri: ShareUri, tlsByDefault: Boolean): Security? {
        val type = uri.query["security"].orEmpty().lowercase()
        val sni = uri.query["sni"] ?: uri.query["peer"] ?: uri.host
        val fingerprint = uri.query["fp"]?.takeIf { it.isNotBlank() }
        return when {
            type == "reality" -> Security.Reality(
                // A REALITY link without a key is unusable; reject the node.
                publicKey = uri.query["pbk"]?.takeIf { it.isNotBlank() } ?: return null,
                shortId = uri.query["sid"].orEmpty(),
                spiderX = uri.query["spx"].orEmpty(),
                fingerprint = fingerprint ?: "chrome",
                serverName = sni,
            )
            // xtls is treated as plain TLS, and an absent security= means TLS only for callers
            // passing tlsByDefault. Any other value, such as "none", yields Security.None.
            // allowInsecure is true only for the exact string "1", so "true" leaves it false. For
            // alpn, "h2, http/1.1," becomes [h2, http/1.1].
            type == "tls" || type == "xtls" || (type.isEmpty() && tlsByDefault) -> Security.Tls(
                serverName = sni,
                alpn = uri.query["alpn"]?.split(',')?.map(String::trim)?.filter(String::isNotEmpty).orEmpty(),
                fingerprint = fingerprint,
                allowInsecure = uri.query["allowinsecure"] == "1",
            )
            else -> Security.None
        }
    }

    /** Whole-payload subscriptions ship base64 of the entire line list. */
    private fun decodeIfBase64(payload: String): String {
        // Text containing "://" is taken as plain links. Otherwise whitespace is removed, since
        // base64 payloads are often line-wrapped. If decoding fails, the original text is kept.
        if ("://" in payload) return payload
        val compact = payload.filterNot(Char::isWhitespace)
        return decodeBase64OrNull(compact) ?: payload
    }

    /** Tolerant of missing padding; tries the url-safe alphabet, then the standard one. */
    internal fun decodeBase64OrNull(value: String): String? {
        val trimmed = value.trim().filterNot(Char::isWhitespace)
        if (trimmed.isEmpty()) return null
        // Pads to a multiple of four: a length of 10 gets (4 - 2) % 4 = 2 padding characters,
        // giving 12, while a length of 8 gets 0.
        val padded = trimmed.padEnd(trimmed.length + (4 - trimmed.length % 4) % 4, '=')
        // The url-safe alphabet is tried first. Input using '+' or '/' fails it and is retried
        // with the standard alphabet. If both fail, the result is null.
        val bytes = runCatching { Base64.UrlSafe.decode(padded) }
            .getOrElse { runCatching { Base64.Default.decode(padded) }.getOrElse { return null } }
        // decodeToString replaces malformed UTF-8 rather than throwing. The filter below still
        // allows tab, newline and carriage return (codes 9 to 13), so a decoded multi-line link
        // list passes.
        val text = bytes.decodeToString()
        // Guard against "decoding" something that was never base64 (e.g. a plain scheme name)
        return text.takeIf { it.none { c -> c.code in 0..8 || c.code in 14..31 } }
    }

    /**
     * ':' is not in the accepted set, so any value containing a colon returns false. The
     * shadowsocks check therefore treats every userinfo with a colon as cleartext. isLetterOrDigit
     * also accepts non-ASCII letters.
     */
    private fun looksBase64(value: String): Boolean =
        value.isNotEmpty() && value.all { it.isLetterOrDigit() || it == '+' || it == '/' || it == '-' || it == '_' || it == '=' }

    /** First present, non-blank value among the given vmess JSON keys. */
    private fun JsonObject.field(vararg names: String): String? =
        names.firstNotNullOfOrNull {
            // JsonNull gives null and is skipped, while a number comes back as its text, so port
            // 443 and "443" both parse. A nested object or array makes jsonPrimitive throw, which
            // parse turns into null.
            this[it]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)
        }
}
