/*
 * Describes one serialized reply, with a default for every field so that keys absent from the
 * input still decode.
 */
package ru.sybetec.vpn.desktop

import kotlinx.serialization.Serializable

/**
 * Absent keys read as ready but neither ok nor running.
 */
@Serializable
internal data class ServiceResponse(
    val protocolVersion: Int = 1,
    val killSwitch: Boolean? = null,
    val ok: Boolean = false,
    val error: String? = null,
    val running: Boolean = false,
    val since: Long? = null,
    val rx: Long? = null,
    val tx: Long? = null,
    val version: String? = null,
    val ready: Boolean = true,
    val mode: String? = null,
    val diagnostics: List<ServiceDiagnostic> = emptyList(),
)
