/*
 * Builds the string map of settings for the Apple provider. The map holds the optional geo URLs, a
 * backend tag and two router configs. The "router" config points each referenced rule-set tag at a
 * JSON file under a geo directory placeholder, and "routerWithoutGeo" is built from the policy
 * with its geo lists stripped. TrustTunnel nodes also get a Trust template and route-only configs,
 * while every other node gets full sing-box configs.
 */
package ru.sybetec.vpn.core.config

import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Security

object AppleProviderConfig {
    fun build(
        node: ProxyNode,
        policy: RoutingPolicy,
        geoIpUrl: String?,
        geoSiteUrl: String?,
    ): Map<String, String> {
        // Each referenced rule-set tag maps to its file under the geo directory placeholder.
        val paths = GeoRuleSetConverter.references(policy).associate { tag ->
            val normalizedTag = SingBoxConfigWriter.ruleSetTag(tag)
            normalizedTag to "__SYBETEC_GEO_DIR__/$normalizedTag.json"
        }
        return buildMap {
            // Null URLs add no key at all, so readers must treat a missing key as absent.
            geoIpUrl?.let { put("geoipUrl", it) }
            geoSiteUrl?.let { put("geositeUrl", it) }
            if (node is ProxyNode.TrustTunnel) {
                put("backend", "trust")
                put("trustTemplate", TrustTunnelConfigWriter.buildAppleTemplate(node, policy))
                put("router", SingBoxConfigWriter.routes(policy, paths))
                // No rule-set paths are passed here, since the geo lists are removed.
                put("routerWithoutGeo", SingBoxConfigWriter.routes(policy.withoutGeoLists()))
            } else {
                put("backend", "singbox")
                // A "randomized" Reality fingerprint is replaced with "chrome".
                val runtimeNode = (node as? ProxyNode.Vless)
                    ?.takeIf {
                        val reality = it.security as? Security.Reality
                        // A null fingerprint or non-Reality security compares false, so the node
                        // is used unchanged.
                        reality?.fingerprint == "randomized"
                    }
                    ?.let { vless ->
                        vless.copy(
                            security = (vless.security as Security.Reality).copy(fingerprint = "chrome"),
                        )
                    } ?: node
                put("router", SingBoxConfigWriter.build(runtimeNode, policy, ruleSetPaths = paths))
                // Same node as above, but with no rule-set path mapping.
                put("routerWithoutGeo", SingBoxConfigWriter.build(runtimeNode, policy.withoutGeoLists()))
            }
        }
    }
}
