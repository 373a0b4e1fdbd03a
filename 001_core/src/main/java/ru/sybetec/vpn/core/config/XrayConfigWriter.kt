/*
 * Turns one ProxyNode and a RoutingPolicy into a complete Xray JSON configuration string. build
 * assembles the log, env, dns, inbounds, outbounds and routing sections from private helpers and
 * returns the compact JSON text. outbound maps each node variant to its protocol block, and
 * streamSettings adds transport and TLS/REALITY settings. dns and routing both walk
 * policy.orderedActions(), so that one scope order drives both the DNS server list and the rule
 * list. The object holds no mutable state, and every call builds a fresh tree.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode

object XrayConfigWriter {

    /**
     * These tags link routing rules to outbounds and also name the scopes returned by
     * orderedActions; rules() and dns() treat every scope other than block and direct as the proxy
     * scope.
     */
    const val PROXY_TAG = "proxy"
    const val DIRECT_TAG = "direct"
    const val BLOCK_TAG = "block"

    /**
     * The name is always written; the two gateway addresses are written only when systemTunnel is
     * true.
     */
    const val TUN_INTERFACE = "sybetec0"
    const val TUN_ADDRESS_V4 = "172.19.0.1/30"
    const val TUN_ADDRESS_V6 = "fdfe:dcba:9876::1/126"

    /**
     * Routed direct by a single rule that routing() inserts just before the first non-block
     * scope's rules, so block rules ordered ahead of it still take precedence for these addresses.
     */
    internal val PRIVATE_RANGES = listOf(
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16",
        "127.0.0.0/8",
        "169.254.0.0/16",
        "224.0.0.0/4",
        "255.255.255.255/32",
        "::1/128",
        "fc00::/7",
        "fe80::/10",
    )

    /**
     * tunFd goes into env as a string under xray.tun.fd, and the env object is left out when both
     * tunFd and geoAssetDir are null. The result is the toString of the JsonObject, with no
     * pretty-printing.
     */
    fun build(
        node: ProxyNode,
        policy: RoutingPolicy = RoutingPolicy(),
        tunFd: Int? = null,
        mtu: Int = 1500,
        logLevel: String = "warning",
        geoAssetDir: String? = null,
        systemTunnel: Boolean = false,
    ): String {
        val root = buildJsonObject {
            putJsonObject("log") {
                put("loglevel", logLevel)
            }
            if (tunFd != null || geoAssetDir != null) {
                putJsonObject("env") {
                    if (tunFd != null) put("xray.tun.fd", tunFd.toString())
                    if (geoAssetDir != null) put("xray.location.asset", geoAssetDir)
                }
            }
            put("dns", dns(policy))
            put("inbounds", inbounds(mtu, systemTunnel))
            put("outbounds", outbounds(node, policy))
            put("routing", routing(policy))
        }
        return root.toString()
    }

    /**
     * With routeOnly false, Xray uses the sniffed domain for the outbound connection as well as
     * for routing.
     */
    private fun sniffing(): JsonObject = buildJsonObject {
        put("enabled", true)
        putJsonArray("destOverride") {
            add("http"); add("tls"); add("quic")
        }
        put("routeOnly", false)
    }

    /**
     * Adds one DNS server per non-block scope, in policy order; the direct scope is skipped in All
     * mode, matching rules(), which gives it no rules there.
     */
    private fun dns(policy: RoutingPolicy): JsonObject = buildJsonObject {
        putJsonArray("servers") {
            policy.orderedActions().filter { it != BLOCK_TAG }.forEach { scope ->
                if (scope == DIRECT_TAG && policy.mode == RoutingMode.All) return@forEach
                // Any non-direct scope uses remoteDnsUrl and proxyDomains. skipFallback is
                // reversed between the scopes: in Manual mode the proxy server skips fallback and
                // the direct one does not. In other modes the direct server skips fallback.
                // Example: Manual with order [proxy, direct] gives proxy skipFallback true and
                // direct false.
                addJsonObject {
                    put(
                        "address",
                        if (scope == DIRECT_TAG) policy.domesticDnsAddress else policy.remoteDnsUrl,
                    )
                    put(
                        "skipFallback",
                        if (scope == DIRECT_TAG) policy.mode != RoutingMode.Manual else policy.mode == RoutingMode.Manual,
                    )
                    putJsonArray("domains") {
                        (if (scope == DIRECT_TAG) policy.directDomains else policy.proxyDomains)
                            .forEach { add(it) }
                    }
                }
            }
            // This plain entry is always the last server, after every scoped one.
            add(JsonPrimitive("localhost"))
        }
        // UseIP asks for both A and AAAA records; disableFallbackIfMatch stops Xray from trying
        // other servers for a domain that matched a server's list.
        put("queryStrategy", "UseIP")
        put("disableFallbackIfMatch", true)
    }

    /**
     * Writes exactly one tun inbound. Port 0 means it listens on no socket; traffic comes only
     * through the tun device.
     */
    private fun inbounds(mtu: Int, systemTunnel: Boolean): JsonArray = buildJsonArray {
        addJsonObject {
            put("tag", "tun-in")
            put("port", 0)
            put("protocol", "tun")
            putJsonObject("settings") {
                put("name", TUN_INTERFACE)
                put("mtu", mtu)
                // Only a system tunnel gets gateway addresses, DNS servers and routes; otherwise
                // only name and mtu are set.
                if (systemTunnel) {
                    put("desc", "SYBETEC APP")
                    putJsonArray("gateway") {
                        add(TUN_ADDRESS_V4)
                        add(TUN_ADDRESS_V6)
                    }
                    putJsonArray("dns") {
                        add("1.1.1.1")
                        add("2606:4700:4700::1111")
                    }
                    putJsonArray("autoSystemRoutingTable") {
                        add("0.0.0.0/1")
                        add("128.0.0.0/1")
                        add("::/1")
                        add("8000::/1")
                    }
                    put("autoOutboundsInterface", "auto")
                }
            }
            put("sniffing", sniffing())
        }
    }

    /**
     * Xray sends unmatched traffic to the first outbound. So in Manual mode, direct goes first and
     * unlisted destinations bypass the proxy; in every other mode the proxy goes first. Block is
     * always last and is reached only by tag.
     */
    private fun outbounds(node: ProxyNode, policy: RoutingPolicy = RoutingPolicy()): JsonArray {
        val direct = buildJsonObject {
            put("tag", DIRECT_TAG)
            put("protocol", "freedom")
            putJsonObject("settings") { put("domainStrategy", "UseIP") }
        }
        return buildJsonArray {
            if (policy.mode == RoutingMode.Manual) add(direct)
            add(outbound(node))
            if (policy.mode != RoutingMode.Manual) add(direct)
            addJsonObject {
                put("tag", BLOCK_TAG)
                put("protocol", "blackhole")
            }
        }
    }

    /**
     * Every variant is tagged proxy. TrustTunnel has no Xray mapping, and error() throws
     * IllegalStateException for it, so build fails for such nodes.
     */
    internal fun outbound(node: ProxyNode): JsonObject = buildJsonObject {
        put("tag", PROXY_TAG)
        when (node) {
            is ProxyNode.Vless -> {
                put("protocol", "vless")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            putJsonArray("users") {
                                addJsonObject {
                                    put("id", node.uuid)
                                    put("encryption", "none")
                                    // A blank flow is left out. The plain vision flow is rewritten
                                    // to its udp443 variant, and any other flow value is written
                                    // as given.
                                    if (node.flow.isNotBlank()) {
                                        put(
                                            "flow",
                                            if (node.flow == "xtls-rprx-vision") "xtls-rprx-vision-udp443" else node.flow,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                put("streamSettings", streamSettings(node.transport, node.security))
            }
            is ProxyNode.Vmess -> {
                put("protocol", "vmess")
                putJsonObject("settings") {
                    putJsonArray("vnext") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            putJsonArray("users") {
                                addJsonObject {
                                    put("id", node.uuid)
                                    put("alterId", node.alterId)
                                    put("security", node.encryption)
                                }
                            }
                        }
                    }
                }
                put("streamSettings", streamSettings(node.transport, node.security))
            }
            is ProxyNode.Trojan -> {
                put("protocol", "trojan")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            put("password", node.password)
                        }
                    }
                }
                put("streamSettings", streamSettings(node.transport, node.security))
            }
            is ProxyNode.Shadowsocks -> {
                // Shadowsocks and Socks write no streamSettings, so transport and security fields
                // play no part for them.
                put("protocol", "shadowsocks")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            put("method", node.method)
                            put("password", node.password)
                        }
                    }
                }
            }
            is ProxyNode.Socks -> {
                put("protocol", "socks")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            // A users entry is written only when the username is non-empty; the
                            // password is then written even if it is empty.
                            if (node.username.isNotEmpty()) {
                                putJsonArray("users") {
                                    addJsonObject {
                                        put("user", node.username)
                                        put("pass", node.password)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            is ProxyNode.Wireguard -> {
                put("protocol", "wireguard")
                putJsonObject("settings") {
                    put("secretKey", node.privateKey)
                    put("mtu", node.mtu)
                    putJsonArray("address") { node.localAddresses.forEach { add(it) } }
                    putJsonArray("peers") {
                        addJsonObject {
                            put("endpoint", if (':' in node.server) "[${node.server}]:${node.port}" else "${node.server}:${node.port}")
                            put("publicKey", node.peerPublicKey)
                            // A blank preshared key is left out instead of being written as an
                            // empty string.
                            if (node.preSharedKey.isNotBlank()) {
                                put("preSharedKey", node.preSharedKey)
                            }
                        }
                    }
                }
            }
            is ProxyNode.Hysteria2 -> {
                // Hysteria2 is written under the hysteria protocol name. Its stream is always
                // Transport.Tcp, so network is raw and no transport settings block follows.
                put("protocol", "hysteria")
                putJsonObject("settings") {
                    putJsonArray("servers") {
                        addJsonObject {
                            put("address", node.server)
                            put("port", node.port)
                            put("password", node.password)
                        }
                    }
                }
                put("streamSettings", streamSettings(Transport.Tcp, node.security))
            }
            is ProxyNode.TrustTunnel -> error("Для этого сервера требуется ядро TrustTunnel")
        }
    }

    /**
     * Writes three parts in order: the network name, the security block and one per-transport
     * settings object. Transport.Tcp maps to raw and adds no settings object.
     */
    private fun streamSettings(transport: Transport, security: Security): JsonObject =
        buildJsonObject {
            put(
                "network",
                when (transport) {
                    is Transport.Tcp -> "raw"
                    is Transport.Ws -> "ws"
                    is Transport.Grpc -> "grpc"
                    is Transport.Http -> "http"
                    is Transport.HttpUpgrade -> "httpupgrade"
                    is Transport.Xhttp -> "xhttp"
                },
            )
            when (security) {
                is Security.None -> put("security", "none")
                is Security.Tls -> {
                    put("security", "tls")
                    // serverName, fingerprint and alpn are written only when present;
                    // allowInsecure is always written, so false appears explicitly.
                    putJsonObject("tlsSettings") {
                        security.serverName?.let { put("serverName", it) }
                        security.fingerprint?.let { put("fingerprint", it) }
                        if (security.alpn.isNotEmpty()) {
                            putJsonArray("alpn") { security.alpn.forEach { add(it) } }
                        }
                        put("allowInsecure", security.allowInsecure)
                    }
                }
                is Security.Reality -> {
                    put("security", "reality")
                    putJsonObject("realitySettings") {
                        security.serverName?.let { put("serverName", it) }
                        put("publicKey", security.publicKey)
                        put("shortId", security.shortId)
                        put("spiderX", security.spiderX)
                        // A randomized fingerprint is replaced with chrome, and any other value
                        // passes through unchanged.
                        put("fingerprint", if (security.fingerprint == "randomized") "chrome" else security.fingerprint)
                    }
                }
            }
            when (transport) {
                is Transport.Tcp -> Unit
                is Transport.Ws -> putJsonObject("wsSettings") {
                    put("path", transport.path)
                    // The WebSocket host is sent as a Host header and is left out when null.
                    transport.host?.let { host ->
                        putJsonObject("headers") { put("Host", host) }
                    }
                }
                is Transport.Grpc -> putJsonObject("grpcSettings") {
                    put("serviceName", transport.serviceName)
                }
                is Transport.Http -> putJsonObject("httpSettings") {
                    put("path", transport.path)
                    // The hosts array is always written, even when it is empty.
                    putJsonArray("host") { transport.hosts.forEach { add(it) } }
                }
                is Transport.HttpUpgrade -> putJsonObject("httpupgradeSettings") {
                    put("path", transport.path)
                    transport.host?.let { put("host", it) }
                }
                is Transport.Xhttp -> putJsonObject("xhttpSettings") {
                    put("path", transport.path)
                    transport.host?.let { put("host", it) }
                    // The when covers each XhttpMode, so adding a mode fails compilation here
                    // until it is mapped.
                    put("mode", when (transport.mode) {
                        XhttpMode.Auto -> "auto"
                        XhttpMode.PacketUp -> "packet-up"
                        XhttpMode.StreamUp -> "stream-up"
                        XhttpMode.StreamOne -> "stream-one"
                    })
                }
            }
        }

    /**
     * For each scope in policy order, the domain rule and the IP rule are written as two separate
     * rules, because Xray requires every field in one rule to match. Example: a proxy scope with
     * domains [a] and ips [b] yields one domain rule and then one IP rule. Empty lists produce no
     * rule.
     */
    internal fun routing(policy: RoutingPolicy): JsonObject = buildJsonObject {
        put("domainStrategy", policy.domainStrategy)
        putJsonArray("rules") {
            // The private-range rule is added once, before the first non-block scope. If
            // orderedActions holds only block or nothing at all, it is never added.
            var privateAdded = false
            policy.orderedActions().forEach { scope ->
                if (scope != BLOCK_TAG && !privateAdded) {
                    addJsonObject {
                        put("type", "field")
                        put("outboundTag", DIRECT_TAG)
                        putJsonArray("ip") { PRIVATE_RANGES.forEach { add(it) } }
                    }
                    privateAdded = true
                }
                val (domains, ips) = rules(policy, scope)
                rule(scope, domains = domains, ips = emptyList())?.let { add(it) }
                rule(scope, domains = emptyList(), ips = ips)?.let { add(it) }
            }
        }
    }

    /** The domain and IP rules of one scope, as the routing section writes them. */
    internal fun rules(policy: RoutingPolicy, scope: String): Pair<List<String>, List<String>> = when (scope) {
        // In All mode, the direct scope contributes no rules, so its lists are ignored and only
        // private ranges go direct.
        BLOCK_TAG -> policy.blockDomains to policy.blockIps
        DIRECT_TAG -> if (policy.mode == RoutingMode.All) {
            emptyList<String>() to emptyList<String>()
        } else {
            policy.directDomains to policy.directIps
        }
        else -> policy.proxyDomains to policy.proxyIps
    }

    /**
     * Returns null when both lists are empty, so callers can skip adding anything; each non-empty
     * list becomes its own array in the rule.
     */
    private fun rule(tag: String, domains: List<String>, ips: List<String>): JsonElement? {
        if (domains.isEmpty() && ips.isEmpty()) return null
        return buildJsonObject {
            put("type", "field")
            put("outboundTag", tag)
            if (domains.isNotEmpty()) {
                putJsonArray("domain") { domains.forEach { add(it) } }
            }
            if (ips.isNotEmpty()) {
                putJsonArray("ip") { ips.forEach { add(it) } }
            }
        }
    }
}
