/*
 * Builds sing-box JSON configuration text from one ProxyNode and a RoutingPolicy, using the
 * kotlinx.serialization JSON builders. The build method puts together log, DNS, a tun inbound, the
 * proxy outbound or a WireGuard endpoint, a direct outbound and the route section, while routes
 * emits only the route section. Route rules are not read from the policy directly: routing takes
 * the ordered rule list from XrayConfigWriter.routing and turns each entry into sing-box matchers
 * through domain, ip and geo. Every geo reference needs a tag in ruleSetPaths, and that same map
 * becomes the local rule_set list, so DNS and route rules must be given the same map.
 */
package ru.sybetec.vpn.core.config

import io.ktor.http.Url
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode
import ru.sybetec.vpn.core.model.transportOrTcp

/**
 * Has no state, so each call builds new JSON trees and may run concurrently.
 */
object SingBoxConfigWriter {
    /** Узел с транспортом xhttp запускается через xray. */
    fun needsXray(node: ProxyNode): Boolean = node.transportOrTcp is Transport.Xhttp

    /**
     * @param systemTunnel включает auto_route/strict_route у tun-inbound и стек mixed
     * вместо gvisor; также управляет auto_detect_interface в маршрутизации.
     */
    fun build(
        node: ProxyNode,
        policy: RoutingPolicy = RoutingPolicy(),
        systemTunnel: Boolean = false,
        ruleSetPaths: Map<String, String> = emptyMap(),
    ): String = buildJsonObject {
        // Logging is switched off in every generated config.
        putJsonObject("log") { put("disabled", true) }
        // DNS defines the server tags bootstrap, remote and domestic, which the outbounds and the
        // route section later refer to by name.
        put("dns", dns(policy, ruleSetPaths))
        putJsonArray("inbounds") {
            addJsonObject {
                put("type", "tun")
                put("tag", "tun-in")
                put("interface_name", "sybetec0")
                put("mtu", 1500)
                // The tun addresses are fixed: a /30 for IPv4 and a /126 for IPv6, so only a
                // handful of host addresses are usable inside the tunnel.
                putJsonArray("address") {
                    add("172.19.0.1/30")
                    add("fdfe:dcba:9876::1/126")
                }
                put("auto_route", systemTunnel)
                put("strict_route", systemTunnel)
                put("stack", if (systemTunnel) "mixed" else "gvisor")
                put("udp_mapping", "address_and_port_dependent")
            }
        }
        putJsonArray("outbounds") {
            // WireGuard gets no outbound here because outbound() throws for it; the endpoint below
            // carries the proxy tag instead, so there is exactly one object tagged proxy.
            if (node !is ProxyNode.Wireguard) add(outbound(node, policy.dpiFragment))
            addJsonObject {
                put("type", "direct")
                put("tag", "direct")
                // The direct outbound resolves hostnames through the domestic DNS server, not the
                // remote DoH server that is reached through the proxy.
                putJsonObject("domain_resolver") { put("server", "domestic") }
            }
        }
        // The endpoint uses the tag proxy so that route final, rule outbounds and the DoH detour
        // reach it without special cases.
        if (node is ProxyNode.Wireguard) putJsonArray("endpoints") {
            addJsonObject {
                put("type", "wireguard")
                put("tag", "proxy")
                put("private_key", node.privateKey)
                put("mtu", node.mtu)
                putJsonArray("address") { node.localAddresses.forEach(::add) }
                putJsonArray("peers") {
                    addJsonObject {
                        put("address", node.server)
                        put("port", node.port)
                        put("public_key", node.peerPublicKey)
                        // An empty pre-shared key leaves the field out, so no key is sent.
                        if (node.preSharedKey.isNotEmpty()) put("pre_shared_key", node.preSharedKey)
                        // Allowed IPs cover all IPv4 and IPv6 destinations, so the peer accepts
                        // any traffic that is routed to it.
                        putJsonArray("allowed_ips") { add("0.0.0.0/0"); add("::/0") }
                    }
                }
            }
        }
        // systemTunnel becomes auto_detect_interface, so it is on only for the system tunnel.
        put("route", routing(policy, ruleSetPaths, systemTunnel))
    }.toString()

    /**
     * Always passes true for auto_detect_interface, whatever the tunnel mode; the result is an
     * object holding only the route key.
     */
    fun routes(policy: RoutingPolicy, ruleSetPaths: Map<String, String> = emptyMap()): String = buildJsonObject {
        put("route", routing(policy, ruleSetPaths, true))
    }.toString()

    /**
     * Common fields come first, then the type-specific ones. The server hostname goes to the
     * bootstrap resolver because the remote DoH server is itself reached through proxy.
     */
    internal fun outbound(node: ProxyNode, dpiFragment: Boolean = false): JsonObject = buildJsonObject {
        put("tag", "proxy")
        put("server", node.server)
        put("server_port", node.port)
        putJsonObject("domain_resolver") {
            put("server", "bootstrap")
            put("strategy", "prefer_ipv4")
        }
        when (node) {
            is ProxyNode.Vless -> {
                put("type", "vless")
                put("uuid", node.uuid)
                put("packet_encoding", "xudp")
                // An empty flow omits the key; every other value except the mapped vision-udp443
                // variant passes through unchanged.
                if (node.flow.isNotEmpty())
                    put(
                        "flow",
                        // вариант vision-udp443 передаётся как обычный xtls-rprx-vision
                        if (node.flow == "xtls-rprx-vision-udp443") "xtls-rprx-vision" else node.flow,
                    )
                // Only the VLESS, VMess and Trojan branches forward dpiFragment to stream.
                stream(this, node.transport, node.security, dpiFragment)
            }

            is ProxyNode.Vmess -> {
                put("type", "vmess")
                put("uuid", node.uuid)
                put("alter_id", node.alterId)
                put("security", node.encryption)
                stream(this, node.transport, node.security, dpiFragment)
            }

            is ProxyNode.Trojan -> {
                put("type", "trojan")
                put("password", node.password)
                stream(this, node.transport, node.security, dpiFragment)
            }

            is ProxyNode.Shadowsocks -> {
                put("type", "shadowsocks")
                put("method", node.method)
                put("password", node.password)
                if (node.plugin.isNotEmpty()) {
                    // The plugin string is split at the first semicolon: "obfs-local;obfs=http"
                    // gives plugin "obfs-local" and plugin_opts "obfs=http", unless pluginOptions
                    // is non-empty. Without a semicolon the options fall back to "".
                    put("plugin", node.plugin.substringBefore(';'))
                    put("plugin_opts", node.pluginOptions.ifEmpty { node.plugin.substringAfter(';', "") })
                }
            }

            is ProxyNode.Hysteria2 -> {
                put("type", "hysteria2")
                put("password", node.password)
                // Hysteria2 is always written with Tcp, so no transport object appears, and TLS
                // fragmentation stays off because dpiFragment is not passed.
                stream(this, Transport.Tcp, node.security)
                if (node.portRange.isNotEmpty()) {
                    putJsonArray("server_ports") {
                        // Each comma-separated piece is added as a string as it stands:
                        // "20000-30000,443" becomes ["20000-30000","443"].
                        node.portRange.split(',').forEach(::add)
                    }
                    // hop_interval is written only alongside server_ports, never on its own.
                    put("hop_interval", node.hopInterval)
                }
                if (node.obfsType.isNotEmpty()) putJsonObject("obfs") {
                    put("type", node.obfsType)
                    put("password", node.obfsPassword)
                }
            }

            is ProxyNode.Socks -> {
                put("type", "socks")
                put("version", "5")
                // Credentials are added only with a non-empty username; a password without a
                // username is dropped.
                if (node.username.isNotEmpty()) {
                    put("username", node.username)
                    put("password", node.password)
                }
            }

            is ProxyNode.TrustTunnel -> error("Сначала запустите локальное соединение TrustTunnel")

            is ProxyNode.Wireguard -> error("WireGuard должен быть endpoint")
        }
    }

    /**
     * Сводит отпечатки android/qq/360/edge к chrome, ios — к safari; остальные остаются как есть.
     */
    internal fun realityFingerprint(fingerprint: String): String =
        when (fingerprint.lowercase()) {
            "android", "qq" -> "chrome"
            "360" -> "chrome"
            "ios" -> "safari"
            "edge" -> "chrome"
            else -> fingerprint
        }

    /**
     * Writes straight into the caller's builder: Security.None adds no tls object and
     * Transport.Tcp adds no transport object, so a plain TCP node without security gets neither.
     */
    private fun stream(builder: JsonObjectBuilder, transport: Transport, security: Security, dpiFragment: Boolean = false) {
        if (security !is Security.None) builder.putJsonObject("tls") {
            put("enabled", true)
            // фрагментация TLS-рукопожатия
            if (dpiFragment) {
                // The fragment fallback delay is fixed at 20ms whenever fragmentation is on.
                put("fragment", true)
                put("fragment_fallback_delay", "20ms")
            }
            when (security) {
                is Security.Tls -> {
                    // A null server name leaves server_name out.
                    security.serverName?.let { put("server_name", it) }
                    put("insecure", security.allowInsecure)
                    if (security.alpn.isNotEmpty()) putJsonArray("alpn") { security.alpn.forEach(::add) }
                    // For plain TLS, uTLS is enabled only when a fingerprint is given; Reality
                    // below always enables it.
                    security.fingerprint?.let {
                        putJsonObject("utls") {
                            put("enabled", true)
                            put("fingerprint", it)
                        }
                    }
                }

                is Security.Reality -> {
                    security.serverName?.let { put("server_name", it) }
                    // для reality фрагментация записей включена всегда
                    put("record_fragment", true)
                    putJsonObject("utls") {
                        put("enabled", true)
                        // The fingerprint is matched case-insensitively: "iOS" becomes "safari",
                        // while an unknown value is kept with its original case.
                        put("fingerprint", realityFingerprint(security.fingerprint))
                    }
                    putJsonObject("reality") {
                        put("enabled", true)
                        put("public_key", security.publicKey)
                        put("short_id", security.shortId)
                    }
                }

                is Security.None -> Unit
            }
        }
        // Exhaustive over Transport; the Tcp branch inside is unreachable because of this guard.
        if (transport !is Transport.Tcp) builder.putJsonObject("transport") {
            when (transport) {
                is Transport.Ws -> {
                    put("type", "ws")
                    put("path", transport.path)
                    // For ws the host goes into a Host header, whereas httpupgrade and xhttp use a
                    // host field and http uses a host array.
                    transport.host?.let { host -> putJsonObject("headers") { put("Host", host) } }
                }

                is Transport.Grpc -> {
                    put("type", "grpc")
                    put("service_name", transport.serviceName)
                }

                is Transport.Http -> {
                    put("type", "http")
                    put("path", transport.path)
                    putJsonArray("host") { transport.hosts.forEach(::add) }
                }

                is Transport.HttpUpgrade -> {
                    put("type", "httpupgrade")
                    put("path", transport.path)
                    transport.host?.let { put("host", it) }
                }

                is Transport.Xhttp -> {
                    put("type", "xhttp")
                    put("path", transport.path)
                    transport.host?.let { put("host", it) }
                    put(
                        "mode", when (transport.mode) {
                            XhttpMode.Auto -> "auto"
                            XhttpMode.PacketUp -> "packet-up"
                            XhttpMode.StreamUp -> "stream-up"
                            XhttpMode.StreamOne -> "stream-one"
                        }
                    )
                }

                is Transport.Tcp -> Unit
            }
        }
    }

    internal fun routing(policy: RoutingPolicy, paths: Map<String, String>, autoDetectInterface: Boolean): JsonObject =
        buildJsonObject {
            // Only a true value lets sing-box pick the outgoing interface automatically.
            put("auto_detect_interface", autoDetectInterface)
            putJsonObject("default_domain_resolver") { put("server", "remote") }
            // Traffic that matches no rule goes direct in Manual mode and through proxy in every
            // other mode.
            put("final", if (policy.mode == RoutingMode.Manual) "direct" else "proxy")
            putJsonArray("rules") {
                // Порядок правил берётся у XrayConfigWriter и переводится в формат sing-box.
                addJsonObject { put("action", "sniff") }
                // DNS traffic is hijacked so that the dns section's rules, not the route rules,
                // decide where each query goes.
                addJsonObject {
                    putJsonArray("protocol") { add("dns") }
                    put("action", "hijack-dns")
                }
                // Throws NullPointerException if the Xray routing object has no rules key.
                val ordered = XrayConfigWriter.routing(policy)["rules"]!!.jsonArray
                // Counts as having IPs only if some rule's ip list differs from PRIVATE_RANGES as
                // an ordered array. A rule listing just the private ranges, even in another order,
                // would still count.
                val hasIps = ordered.any {
                    it.jsonObject["ip"] != null &&
                            it.jsonObject["ip"] != JsonArray(XrayConfigWriter.PRIVATE_RANGES.map(::JsonPrimitive))
                }
                // IPOnDemand резолвит домены перед всеми правилами,
                // IPIfNonMatch — после них, с повторным проходом правил.
                if (hasIps && policy.domainStrategy == "IPOnDemand") resolveRule(this)
                emitRules(this, ordered, paths)
                if (hasIps && policy.domainStrategy == "IPIfNonMatch") {
                    resolveRule(this)
                    emitRules(this, ordered, paths)
                }
            }
            // Every supplied path becomes a local source rule set, whether or not any rule refers
            // to it.
            putJsonArray("rule_set") {
                paths.forEach { (tag, path) ->
                    addJsonObject {
                        put("tag", tag)
                        put("type", "local")
                        put("format", "source")
                        put("path", path)
                    }
                }
            }
        }

    /**
     * An empty list still yields a logical object with an empty rules array.
     */
    private fun logical(mode: String, rules: List<JsonObject>): JsonObject =
        // единственное правило возвращается без логической обёртки
        if (rules.size == 1) rules.single() else buildJsonObject {
            put("type", "logical")
            put("mode", mode)
            put("rules", JsonArray(rules))
        }

    private fun emitRules(builder: JsonArrayBuilder, ordered: JsonArray, paths: Map<String, String>) {
        ordered.forEach {
            val rule = it.jsonObject
            // Rules matching on network are skipped, because only domain and ip keys are
            // translated.
            if (rule["network"] != null) return@forEach
            // Domains are OR-ed together, IPs are OR-ed together, and the non-empty groups are
            // AND-ed. Two domains and one IP give and(or(d1,d2), ip). One domain alone gives just
            // its field object.
            val match = logical(
                "and", listOf(
                    rule["domain"]?.jsonArray?.map { domain(it.jsonPrimitive.content, paths) }.orEmpty(),
                    rule["ip"]?.jsonArray?.map { ip(it.jsonPrimitive.content, paths) }.orEmpty(),
                ).filter { rules -> rules.isNotEmpty() }.map { rules -> logical("or", rules) }
            )
            // outboundTag must exist; a missing tag throws.
            val tag = rule["outboundTag"]!!.jsonPrimitive.content
            builder.add(buildJsonObject {
                // The matcher's keys are copied flat into the rule so that the condition and its
                // action sit at the same level.
                match.forEach { (name, value) -> put(name, value) }
                // The block tag becomes a drop rejection; every other tag is used as the outbound
                // name.
                if (tag == "block") {
                    put("action", "reject")
                    put("method", "drop")
                } else {
                    put("action", "route")
                    put("outbound", tag)
                }
            })
        }
    }

    private fun domain(rule: String, paths: Map<String, String>): JsonObject {
        // Text before the first colon is the kind, and a rule with no colon is a keyword: "google"
        // gives domain_keyword ["google"], while "full:a.b" gives domain ["a.b"].
        val kind = rule.substringBefore(':', "keyword")
        val value = if (rule.contains(':')) rule.substringAfter(':') else rule
        // geosite rules hand the whole string to geo. dotless builds a regex that allows no dots
        // around the escaped value, and an unknown kind throws.
        return when (kind) {
            "domain" -> field("domain_suffix", value)
            "full" -> field("domain", value)
            "regexp" -> field("domain_regex", value)
            "keyword" -> field("domain_keyword", value)
            "dotless" -> field("domain_regex", "^[^.]*${Regex.escape(value)}[^.]*$")
            "geosite" -> geo(rule, paths)
            else -> error("Неподдерживаемое правило домена")
        }
    }

    /**
     * Anything without the geoip: prefix is written verbatim as a CIDR.
     */
    private fun ip(rule: String, paths: Map<String, String>): JsonObject =
        if (rule.startsWith("geoip:")) geo(rule, paths) else field("ip_cidr", rule)

    private fun geo(rule: String, paths: Map<String, String>): JsonObject {
        val tag = ruleSetTag(rule)
        // A missing rule-set path throws IllegalArgumentException.
        require(tag in paths) { "Гео-список для маршрутизации отсутствует" }
        val match = field("rule_set", tag)
        val source = rule.substringAfter(':')
        // A leading "!" inverts the match: "geoip:!ru" uses tag geoip-ru inside an inverted
        // logical and.
        return if (source.startsWith('!')) buildJsonObject {
            put("type", "logical")
            put("mode", "and")
            put("rules", JsonArray(listOf(match)))
            put("invert", true)
        } else match
    }

    /**
     * Allows only geoip or geosite with a non-empty selector made of letters, digits and -_!@.
     */
    fun ruleSetTag(reference: String): String {
        val kind = reference.substringBefore(':')
        val selector = reference.substringAfter(':', "")
        require(
            kind in listOf("geoip", "geosite") &&
                    selector.isNotEmpty() &&
                    selector.all { it.isLetterOrDigit() || it in "-_!@" }
        ) {
            "Некорректное имя гео-списка"
        }
        // "geosite:!Category-Ads" becomes "geosite-category-ads"; only one leading "!" is removed,
        // and any other "!" stays in the tag.
        return "$kind-${selector.removePrefix("!").lowercase()}"
    }

    /**
     * Builds a one-element array under the given key, the shape every translated matcher uses.
     */
    private fun field(name: String, value: String): JsonObject = buildJsonObject {
        putJsonArray(name) { add(value) }
    }

    private fun dns(policy: RoutingPolicy, paths: Map<String, String>): JsonObject = buildJsonObject {
        put("strategy", "prefer_ipv4")
        // Reverse mapping is on whenever any of the three domain lists has entries.
        put(
            "reverse_mapping",
            policy.proxyDomains.isNotEmpty() || policy.directDomains.isNotEmpty() || policy.blockDomains.isNotEmpty()
        )
        val uri = Url(policy.remoteDnsUrl)
        // Any scheme other than https throws IllegalArgumentException.
        require(uri.protocol.name == "https")
        putJsonArray("servers") {
            // bootstrap резолвит адрес DoH-сервера
            addJsonObject {
                put("type", "local")
                put("tag", "bootstrap")
            }
            addJsonObject {
                put("type", "https")
                put("tag", "remote")
                put("server", uri.host)
                // If the URL names no port, ktor's Url gives the protocol default, 443 for https.
                put("server_port", uri.port)
                val query = uri.encodedQuery.takeIf(String::isNotEmpty)?.let { "?$it" }.orEmpty()
                // An empty path becomes "/dns-query", and a query is kept with a "?". Path "/q"
                // with query "a=1" gives "/q?a=1".
                put("path", uri.encodedPath.ifEmpty { "/dns-query" } + query)
                // DoH requests travel through the proxy outbound or endpoint.
                put("detour", "proxy")
                putJsonObject("domain_resolver") { put("server", "bootstrap") }
            }
            addJsonObject {
                put("type", "udp")
                put("tag", "domestic")
                // The domestic server is queried over plain UDP at the address given by the
                // policy.
                put("server", policy.domesticDnsAddress)
            }
        }
        // Unmatched queries use domestic in Manual mode and remote otherwise, matching the route
        // final.
        put("final", if (policy.mode == RoutingMode.Manual) "domestic" else "remote")
        putJsonArray("rules") {
            // Rules follow the order of orderedActions. Any action other than block or direct uses
            // the proxy list, and in All mode direct domains add no DNS rule.
            policy.orderedActions().forEach { action ->
                val domains = when (action) {
                    "block" -> policy.blockDomains
                    "direct" -> if (policy.mode == RoutingMode.All) emptyList() else policy.directDomains
                    else -> policy.proxyDomains
                }
                // An empty list is skipped, so no rule ends up with an empty matcher.
                if (domains.isEmpty()) return@forEach
                add(buildJsonObject {
                    // All domains of one action form one OR rule, and a single domain stays bare.
                    logical(
                        "or", domains.map { domain(it, paths) })
                        .forEach { (name, value) -> put(name, value) }
                    if (action == "block") {
                        // DNS blocking rejects without the drop method used by route rules.
                        put("action", "reject")
                    } else {
                        put("action", "route")
                        put("server", if (action == "direct") "domestic" else "remote")
                    }
                })
            }
        }
    }

    /**
     * The regex ".+" matches any non-empty domain, so every connection that has a domain is
     * resolved before the rules that follow.
     */
    private fun resolveRule(builder: JsonArrayBuilder) {
        builder.addJsonObject {
            putJsonArray("domain_regex") { add(".+") }
            put("action", "resolve")
            put("strategy", "prefer_ipv4")
        }
    }
}
