/*
 * Checks the text config TrustTunnelConfigWriter writes: how values are quoted, where the routing
 * plan sits relative to the endpoint section, and how policy and endpoint settings combine.
 */
package ru.sybetec.vpn.core.config

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint

class TrustTunnelConfigWriterTest {
    /**
     * The password holds a quote and a newline, so the escaping test can see both written as
     * escapes.
     */
    private val node = ProxyNode.TrustTunnel(
        "TT", null, TrustTunnelEndpoint("vpn.example", listOf("1.2.3.4:443"), "user", "pa\"ss\nword", customSni = "sni.example"),
    )

    @Test
    fun nativeConfigEscapesValuesAndPutsRoutingBeforeEndpoint() {
        val config = TrustTunnelConfigWriter.buildNative(node, RoutingPolicy(), routingPlan = """{"final":"proxy"}""")
        val text = config.lines()
        assertEquals("loglevel = \"error\"", text.first())
        // The routing plan is written as one quoted string and must come before the [endpoint]
        // section.
        assertTrue(text.indexOf("""routing_rules_json = "{\"final\":\"proxy\"}"""") < text.indexOf("[endpoint]"))
        assertTrue("""password = "pa\"ss\nword"""" in text)
        assertTrue("""custom_sni = "sni.example"""" in text && "anti_dpi = false" in text)
        assertTrue("""dns_upstreams = ["https://1.1.1.1/dns-query"]""" in text)
        // With no client random or certificate on the endpoint, neither key is written.
        assertTrue(text.none { it.startsWith("client_random") || it.startsWith("certificate") })
    }

    @Test
    fun policyCanOnlyAddAntiDpiAndEndpointDnsWins() {
        // dpiFragment off keeps the endpoint's own antiDpi, and dpiFragment on turns antiDpi on.
        // The endpoint's DNS upstreams replace the policy's DNS.
        val own = ProxyNode.TrustTunnel("TT", null, node.endpoint.copy(antiDpi = true, dnsUpstreams = listOf("tls://9.9.9.9")))
        val request = TrustTunnelConfigWriter.request(own, RoutingPolicy(dpiFragment = false))
        assertEquals(true to listOf("tls://9.9.9.9"), request.endpoint.antiDpi to request.dnsUpstreams)
        assertTrue(TrustTunnelConfigWriter.request(node, RoutingPolicy(dpiFragment = true)).endpoint.antiDpi)
        val debug = TrustTunnelConfigWriter.buildNative(node, RoutingPolicy(dpiFragment = true), "{}", detailedLog = true)
        assertTrue("anti_dpi = true" in debug.lines() && debug.startsWith("loglevel = \"debug\""))
    }

    @Test
    fun appleTemplateHoldsRoutingSlotAndPlanSizeIsBounded() {
        val template = TrustTunnelConfigWriter.buildAppleTemplate(node, RoutingPolicy()).lines()
        assertTrue(template.indexOf(TrustTunnelConfigWriter.APPLE_ROUTING_SLOT) in 0 until template.indexOf("[endpoint]"))
        assertFailsWith<IllegalArgumentException> {
            // A routing plan one byte over 16 MiB is rejected.
            TrustTunnelConfigWriter.buildNative(node, RoutingPolicy(), "x".repeat(16 * 1024 * 1024 + 1))
        }
    }
}
