/*
 * Serializable command message: a required cmd string plus optional settings that stay null unless
 * the caller sets them.
 */
package ru.sybetec.vpn.desktop

import kotlinx.serialization.Serializable
import ru.sybetec.vpn.core.config.TrustTunnelRequest

/**
 * When decoding, any field missing from the input becomes null, so only cmd must be present.
 */
@Serializable
internal data class ServiceRequest(
    val cmd: String,
    val killSwitch: Boolean? = null,
    val config: String? = null,
    val configWithoutGeo: String? = null,
    val geoipUrl: String? = null,
    val geositeUrl: String? = null,
    val trust: TrustTunnelRequest? = null,
    val backend: String? = null,
    val mode: String? = null,
    val startId: String? = null,
)
