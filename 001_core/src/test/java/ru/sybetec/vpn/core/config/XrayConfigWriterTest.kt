/*
 * Checks the Xray JSON from XrayConfigWriter.build: outbound order per mode, stream settings per
 * transport and security, and the routing and DNS rules derived from a RoutingPolicy. The rules
 * and dns helpers flatten the output to short strings, so each test compares one readable list.
 */
package ru.sybetec.vpn.core.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.XhttpMode
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint

class XrayConfigWriterTest {
    /**
     * A vision flow and a randomized fingerprint let the first test see how the writer rewrites
     * both.
     */
    private val vless = ProxyNode.Vless("N", null, "v.example", 443, "u", "xtls-rprx-vision", Transport.Tcp,
        Security.Reality("sni", "pk", "01", fingerprint = "randomized"))

    private fun tags(config: String) = json(config)["outbounds"].jsonArray.map { it["tag"].str }

    /** Each rule as "tag first-entry", domains and addresses in separate rules. */
    private fun rules(policy: RoutingPolicy) = json(XrayConfigWriter.build(vless, policy))["routing"]["rules"].jsonArray.map {
        // Each written rule carries domains or addresses, but never both.
        assertFalse(it.has("domain") && it.has("ip"))
        it["outboundTag"].str + " " + (if (it.has("domain")) it["domain"] else it["ip"])[0].str
    }

    private fun dns(policy: RoutingPolicy) = json(XrayConfigWriter.build(vless, policy))["dns"]["servers"].jsonArray.map {
        // A DNS server is either a bare string or an object; objects are shown as address,
        // skipFallback and domains.
        if (it is JsonPrimitive) it.str else "${it["address"].str} ${it["skipFallback"].str} ${it["domains"].strs}"
    }

    @Test
    fun allModeRoutesThroughProxyFirstWithVisionAndRealitySettings() {
        val config = XrayConfigWriter.build(vless)
        // Proxy comes first in All mode, which makes it the outbound for unmatched traffic.
        assertEquals(listOf("proxy", "direct", "block"), tags(config))
        val proxy = json(config)["outbounds"][0]
        // Here the writer adds the -udp443 suffix and writes "randomized" as "chrome".
        assertEquals("xtls-rprx-vision-udp443", proxy["settings"]["vnext"][0]["users"][0]["flow"].str)
        assertEquals(json("""{"network":"raw","security":"reality","realitySettings":{"serverName":"sni","publicKey":"pk",
            "shortId":"01","spiderX":"","fingerprint":"chrome"}}"""), proxy["streamSettings"])
        assertEquals(listOf("https://1.1.1.1/dns-query false []", "localhost"), dns(RoutingPolicy()))
    }

    @Test
    fun manualModeDefaultsToDirectAndTrustsEachDnsForItsDomains() {
        val policy = RoutingPolicy(RoutingMode.Manual, directDomains = listOf("domain:bank.ru"), proxyDomains = listOf("domain:x.com"))
        assertEquals(listOf("direct", "proxy", "block"), tags(XrayConfigWriter.build(vless, policy)))
        // Each DNS server resolves the domains of its own action; the second listed server has
        // skipFallback true and the first has false.
        assertEquals(listOf("77.88.8.8 false [domain:bank.ru]", "https://1.1.1.1/dns-query true [domain:x.com]", "localhost"), dns(policy))
    }

    @Test
    fun ruleOrderPutsPrivateRangesBeforeFirstNonBlockScope() {
        val policy = RoutingPolicy.russianDirectDefaults.copy(
            proxyDomains = listOf("domain:yt.com"), proxyIps = listOf("8.8.8.8/32"), blockDomains = listOf("domain:ads.com"),
        )
        // Proxy rules precede the preset's direct geo rules. The private-range direct rule sits
        // between block and the first proxy rule, and each action's domains and addresses are
        // separate rules.
        assertEquals(listOf("block domain:ads.com", "direct 10.0.0.0/8", "proxy domain:yt.com", "proxy 8.8.8.8/32",
            "direct geosite:category-ru", "direct geoip:ru"), rules(policy))
        // Here the domestic server holds the geo domain and is listed second, so it gets
        // skipFallback true.
        assertEquals(listOf("https://1.1.1.1/dns-query false [domain:yt.com]", "77.88.8.8 true [geosite:category-ru]", "localhost"), dns(policy))
    }

    @Test
    fun allModeIgnoresDirectListsAndBadOrderFallsBackToDefault() {
        val policy = RoutingPolicy(
            directDomains = listOf("domain:ru"), directIps = listOf("5.5.5.0/24"), proxyIps = listOf("8.8.8.8/32"),
            blockIps = listOf("6.6.6.6/32"), ruleOrder = listOf("proxy", "block"),
        )
        // All mode ignores the direct lists, and the two-entry order falls back to block, direct,
        // proxy.
        assertEquals(listOf("block 6.6.6.6/32", "direct 10.0.0.0/8", "proxy 8.8.8.8/32"), rules(policy))
        // With no direct domains written, no domestic DNS server is added.
        assertEquals(listOf("https://1.1.1.1/dns-query false []", "localhost"), dns(policy))
    }

    @Test
    fun transportsAndProtocolsAreWritten() {
        fun outbound(node: ProxyNode) = json(XrayConfigWriter.build(node))["outbounds"][0]
        val ws = outbound(ProxyNode.Vmess("M", null, "m", 1, "u", transport = Transport.Ws("/w", "cdn"), security = Security.Tls("s")))
        // Tls with no alpn still writes allowInsecure false.
        assertEquals(json("""{"network":"ws","security":"tls","tlsSettings":{"serverName":"s","allowInsecure":false},
            "wsSettings":{"path":"/w","headers":{"Host":"cdn"}}}"""), ws["streamSettings"])
        val xhttp = outbound(ProxyNode.Trojan("T", null, "t", 1, "pw", Transport.Xhttp("/x", mode = XhttpMode.PacketUp)))
        // PacketUp is written as "packet-up".
        assertEquals(json("""{"path":"/x","mode":"packet-up"}"""), xhttp["streamSettings"]["xhttpSettings"])
        val hy = outbound(ProxyNode.Hysteria2("H", null, "h", 443, "pw"))
        assertEquals("hysteria" to "raw", hy["protocol"].str to hy["streamSettings"]["network"].str)
        val endpoint = TrustTunnelEndpoint("tt.example", listOf("1.2.3.4:443"), "user", "pass")
        // TrustTunnel nodes make this writer throw IllegalStateException.
        assertFailsWith<IllegalStateException> { XrayConfigWriter.build(ProxyNode.TrustTunnel("TT", null, endpoint)) }
    }
}
