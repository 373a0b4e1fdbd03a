/*
 * Holds the merged endpoint, the exclusions and the DNS upstreams that
 * TrustTunnelConfigWriter.request returns for rendering.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.Serializable
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint

@Serializable
data class TrustTunnelRequest(
    val endpoint: TrustTunnelEndpoint,
    val exclusions: List<String>,
    val dnsUpstreams: List<String>,
)
