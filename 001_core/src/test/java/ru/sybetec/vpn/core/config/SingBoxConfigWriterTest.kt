/*
 * Checks the JSON that SingBoxConfigWriter.build produces for several node types and policies,
 * read through the TestJson helpers. Most assertions compare whole sub-objects or ordered lists,
 * so a renamed key, an extra field or a moved rule fails here.
 */
package ru.sybetec.vpn.core.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport

class SingBoxConfigWriterTest {
    private val trojan = ProxyNode.Trojan("T", null, "t.example", 443, "pw", security = Security.Tls("t.sni"))

    /**
     * paths maps rule set tags to files. It is empty by default, so a policy with geo entries
     * cannot build.
     */
    private fun build(node: ProxyNode = trojan, policy: RoutingPolicy = RoutingPolicy(), paths: Map<String, String> = emptyMap()) =
        json(SingBoxConfigWriter.build(node, policy, ruleSetPaths = paths))

    private fun actions(rules: JsonElement) = rules.jsonArray.map { it["action"].str }

    @Test
    fun vlessRealityOutboundNormalisesFlowAndFingerprint() {
        // The -udp443 flow suffix and the "ios" fingerprint are inputs the writer rewrites; the
        // expected output has the plain vision flow and "safari".
        val node = ProxyNode.Vless("V", null, "v.example", 443, "u", "xtls-rprx-vision-udp443", Transport.Ws("/w", "cdn"),
            Security.Reality("sni", "pk", "01", fingerprint = "ios"))
        val config = build(node)
        assertEquals(listOf("proxy", "direct"), config["outbounds"].jsonArray.map { it["tag"].str })
        val proxy = config["outbounds"][0]
        assertEquals(listOf("vless", "xudp", "xtls-rprx-vision", "bootstrap"),
            listOf(proxy["type"].str, proxy["packet_encoding"].str, proxy["flow"].str, proxy["domain_resolver"]["server"].str))
        // The whole tls object is compared, so with the default policy the writer adds
        // record_fragment and no other extra key.
        assertEquals(json("""{"enabled":true,"server_name":"sni","record_fragment":true,"utls":{"enabled":true,"fingerprint":"safari"},
            "reality":{"enabled":true,"public_key":"pk","short_id":"01"}}"""), proxy["tls"])
        assertEquals(json("""{"type":"ws","path":"/w","headers":{"Host":"cdn"}}"""), proxy["transport"])
    }

    @Test
    fun dpiFragmentSplitsTlsHandshakeExceptForHysteria2() {
        assertFalse(build()["outbounds"][0]["tls"].has("fragment"))
        val tls = build(policy = RoutingPolicy(dpiFragment = true))["outbounds"][0]["tls"]
        // str reads a primitive's text, so the boolean true is compared as "true".
        assertEquals("true" to "20ms", tls["fragment"].str to tls["fragment_fallback_delay"].str)
        // The Hysteria2 port text is split at commas into server_ports, and no fragment is written
        // for it even with dpiFragment on.
        val hy = build(ProxyNode.Hysteria2("H", null, "h", 443, "pw", "443,20000-30000", "salamander", "op"), RoutingPolicy(dpiFragment = true))["outbounds"][0]
        assertFalse(hy["tls"].has("fragment"))
        assertEquals(listOf("443", "20000-30000"), hy["server_ports"].strs)
        assertEquals("20s" to "salamander", hy["hop_interval"].str to hy["obfs"]["type"].str)
    }

    @Test
    fun wireguardIsAnEndpointTaggedProxy() {
        // WireGuard goes into endpoints with the proxy tag, which leaves only direct among the
        // outbounds.
        val config = build(ProxyNode.Wireguard("W", null, "wg.example", 51820, "priv", "pub", listOf("10.0.0.2/32"), "psk"))
        assertEquals(listOf("direct"), config["outbounds"].jsonArray.map { it["tag"].str })
        val wg = config["endpoints"][0]
        assertEquals(listOf("wireguard", "proxy", "wg.example", "51820", "psk"),
            listOf(wg["type"], wg["tag"], wg["peers"][0]["address"], wg["peers"][0]["port"], wg["peers"][0]["pre_shared_key"]).map { it.str })
    }

    @Test
    fun rulesFollowXrayOrderInSingBoxForm() {
        val policy = RoutingPolicy(
            RoutingMode.Manual, directDomains = listOf("domain:ru"), directIps = listOf("1.2.3.0/24"),
            proxyDomains = listOf("full:x.com", "kw"), blockDomains = listOf("domain:ads.example"), domainStrategy = "AsIs",
        )
        val config = build(policy = policy)
        val rules = config["route"]["rules"]
        // Sniff and DNS hijack come first, then block as reject, the private ranges sent direct,
        // the direct domains, the direct addresses and one proxy rule.
        assertEquals(listOf("sniff", "hijack-dns", "reject", "route", "route", "route", "route"), actions(rules))
        assertEquals(json("""{"domain_suffix":["ads.example"],"action":"reject","method":"drop"}"""), rules[2])
        assertEquals(listOf("direct", "10.0.0.0/8"), listOf(rules[3]["outbound"], rules[3]["rules"][0]["ip_cidr"][0]).map { it.str })
        // Two proxy domain rules of different kinds are merged into one logical or-rule: full:
        // maps to domain, and a colon-less keyword maps to domain_keyword.
        assertEquals(json("""{"type":"logical","mode":"or","rules":[{"domain":["x.com"]},{"domain_keyword":["kw"]}],
            "action":"route","outbound":"proxy"}"""), rules[6])
        // Manual mode sends unmatched traffic direct and DNS to the domestic server; the default
        // policy sends them to proxy and remote.
        assertEquals("direct" to "domestic", config["route"]["final"].str to config["dns"]["final"].str)
        assertEquals(listOf("reject", "route domestic", "route remote"),
            config["dns"]["rules"].jsonArray.map { if (it.has("server")) "${it["action"].str} ${it["server"].str}" else it["action"].str })
        assertEquals("proxy" to "remote", build()["route"]["final"].str to build()["dns"]["final"].str)
    }

    @Test
    fun domainStrategyPlacesResolveStep() {
        val ips = RoutingPolicy(proxyIps = listOf("8.8.8.8/32"))
        // The proxy address rule adds a resolve step. The default IPIfNonMatch puts it after two
        // route rules, and IPOnDemand puts it before every route rule.
        assertEquals(listOf("sniff", "hijack-dns", "route", "route", "resolve", "route", "route"), actions(build(policy = ips)["route"]["rules"]))
        assertEquals(listOf("sniff", "hijack-dns", "resolve", "route", "route"),
            actions(build(policy = ips.copy(domainStrategy = "IPOnDemand"))["route"]["rules"]))
        // Private ranges alone need no resolving.
        assertEquals(listOf("sniff", "hijack-dns", "route"), actions(build()["route"]["rules"]))
    }

    @Test
    fun geoListsNeedRuleSetsUnlessDropped() {
        val policy = RoutingPolicy.russianDirectDefaults.copy(directDomains = listOf("geosite:category-ru", "domain:gov.ru"), domainStrategy = "AsIs")
        assertEquals(listOf("geosite:category-ru", "geoip:ru"), GeoRuleSetConverter.references(policy))
        assertFailsWith<IllegalArgumentException> { build(policy = policy) }
        val paths = mapOf("geosite-category-ru" to "site.json", "geoip-ru" to "ip.json")
        val route = build(policy = policy, paths = paths)["route"]
        assertEquals(listOf("geosite-category-ru", "geoip-ru"), route["rule_set"].jsonArray.map { it["tag"].str })
        // The geoip set is used by the last rule, since direct comes last in this preset and
        // addresses follow domains.
        assertEquals(listOf("geoip-ru"), route["rules"].jsonArray.last()["rule_set"].strs)
        val local = policy.withoutGeoLists()
        assertEquals(listOf("domain:gov.ru") to emptyList<String>(), local.directDomains to local.directIps)
        // Without geo lists the plain domain is the last rule, and no rule refers to a rule set.
        val rules = build(policy = local)["route"]["rules"].jsonArray
        assertEquals("gov.ru", rules.last()["domain_suffix"][0].str)
        assertFalse(rules.any { it.has("rule_set") })
    }
}
