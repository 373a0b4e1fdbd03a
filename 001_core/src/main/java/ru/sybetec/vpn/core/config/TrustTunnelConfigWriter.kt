/*
 * Turns a TrustTunnel proxy node and a routing policy into client configuration text made of key =
 * value lines and [section] headers. The request function merges the node's endpoint with the
 * policy. endpointConfig then writes the global keys and the [endpoint] table from that result.
 * buildNative puts the routing plan inline, while buildAppleTemplate writes a placeholder line in
 * its place. Both then append the fixed TUN listener section.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint

/**
 * Строки конфигурации формируются через кодировщик kotlinx.serialization, поэтому кавычки, обратные
 * слеши, переводы строк и прочие управляющие символы из пользовательских данных корректно экранируются.
 */
object TrustTunnelConfigWriter {
    /**
     * buildAppleTemplate writes this exact string in place of the routing_rules_json line, so the
     * rules can be put in later by replacing it.
     */
    const val APPLE_ROUTING_SLOT = "__SYBETEC_TRUST_ROUTING__"

    fun request(node: ProxyNode.TrustTunnel, policy: RoutingPolicy): TrustTunnelRequest {
        // Anti-DPI is on if either the node or the policy asks for it, so the policy can enable it
        // but never disable it.
        val endpoint = node.endpoint.copy(
            antiDpi = node.endpoint.antiDpi || policy.dpiFragment,
        )
        return TrustTunnelRequest(
            endpoint = endpoint,
            exclusions = emptyList(),
            dnsUpstreams = node.endpoint.dnsUpstreams.ifEmpty { listOf(policy.remoteDnsUrl) },
        )
    }

    fun buildNative(
        node: ProxyNode.TrustTunnel,
        policy: RoutingPolicy,
        routingPlan: String,
        detailedLog: Boolean = false,
    ): String {
        // The cap is 16 * 1024 * 1024 = 16,777,216 UTF-16 characters, not bytes. A longer plan
        // throws IllegalArgumentException.
        require(routingPlan.length <= 16 * 1024 * 1024) { "Слишком большой набор правил TrustTunnel" }
        return endpointConfig(
            node = node,
            policy = policy,
            routingConfig = "routing_rules_json = ${string(routingPlan)}\n",
            logLevel = if (detailedLog) "debug" else "error",
        ) + TUN_LISTENER
    }

    fun buildAppleTemplate(node: ProxyNode.TrustTunnel, policy: RoutingPolicy): String =
        endpointConfig(
            node = node,
            policy = policy,
            routingConfig = APPLE_ROUTING_SLOT + "\n",
        ) + TUN_LISTENER

    private fun endpointConfig(
        node: ProxyNode.TrustTunnel,
        policy: RoutingPolicy,
        routingConfig: String,
        logLevel: String = "error",
    ): String {
        val request = request(node, policy)
        val endpoint = request.endpoint
        // Every key written after the [endpoint] header belongs to that table, so routingConfig
        // must be appended before it. TUN_LISTENER, appended by the callers, opens its own table
        // after it.
        return buildString {
            append("loglevel = \"").append(logLevel).append("\"\n")
            append("vpn_mode = \"general\"\n")
            append("killswitch_enabled = true\n")
            append("exclusions = ").append(strings(request.exclusions)).append('\n')
            append(routingConfig)
            append("exclusions_tcp_early_ack_enabled = true\n")
            append("[endpoint]\n")
            append("hostname = ").append(string(endpoint.hostname)).append('\n')
            append("addresses = ").append(strings(endpoint.addresses)).append('\n')
            append("username = ").append(string(endpoint.username)).append('\n')
            append("password = ").append(string(endpoint.password)).append('\n')
            append("upstream_protocol = ").append(string(endpoint.upstreamProtocol)).append('\n')
            append("skip_verification = ").append(endpoint.skipVerification).append('\n')
            append("has_ipv6 = ").append(endpoint.hasIpv6).append('\n')
            append("anti_dpi = ").append(endpoint.antiDpi).append('\n')
            append("dns_upstreams = ").append(strings(request.dnsUpstreams)).append('\n')
            // Null optional fields leave their key out entirely instead of writing an empty value.
            endpoint.customSni?.let { append("custom_sni = ").append(string(it)).append('\n') }
            endpoint.clientRandom?.let { append("client_random = ").append(string(it)).append('\n') }
            endpoint.certificatePem?.let { append("certificate = ").append(string(it)).append('\n') }
        }
    }

    /**
     * Gives a quoted and escaped literal: for example, a"b becomes "a\"b".
     */
    private fun string(value: String): String =
        Json.encodeToString(String.serializer(), value)

    private fun strings(values: List<String>): String =
        values.joinToString(prefix = "[", postfix = "]") { string(it) }

    /**
     * Sends all IPv4 and IPv6 traffic into the tunnel with an MTU of 1280. The trailing newline
     * ends the file cleanly.
     */
    private const val TUN_LISTENER = """[listener.tun]
mtu_size = 1280
included_routes = ["0.0.0.0/0", "::/0"]
excluded_routes = []
"""
}
