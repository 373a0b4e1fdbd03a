/*
 * Immutable value holding tunnel state; its defaults describe a disconnected, idle tunnel with no
 * failure, label or download progress.
 */
package ru.sybetec.vpn.ui.platform

/**
 * Unlike the other flags, geoReady is nullable, which gives it a third, null state.
 */
data class TunnelSnapshot(
    val status: TunnelStatus = TunnelStatus.Disconnected,
    val stage: TunnelStage = TunnelStage.Idle,
    val failure: String? = null,
    val statusLabel: String? = null,
    val connectionDetail: String? = null,
    val downloadProgress: Float? = null,
    val geoReady: Boolean? = null,
    val usesBundledGeo: Boolean = false,
    val geoUpdateReady: Boolean = false,
    val connectedServerKey: String? = null,
)
