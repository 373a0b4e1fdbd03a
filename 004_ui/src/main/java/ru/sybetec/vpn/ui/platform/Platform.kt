/*
 * Merges a startup report into a tunnel snapshot, leaving the snapshot unchanged unless the tunnel
 * is connecting or connected.
 */
package ru.sybetec.vpn.ui.platform

import ru.sybetec.vpn.core.config.AppleStartupReport

fun TunnelSnapshot.withAppleStartup(report: AppleStartupReport): TunnelSnapshot {
    if (status != TunnelStatus.Connecting && status != TunnelStatus.Connected) return this
    // A stage name that matches no TunnelStage entry falls back to Core.
    val reportedStage = TunnelStage.entries.firstOrNull { it.name == report.stage } ?: TunnelStage.Core
    // Once connected, only a Geo stage survives; for example, Connected with reported stage Core
    // resolves to Idle.
    val resolvedStage = if (status == TunnelStatus.Connecting || reportedStage == TunnelStage.Geo) reportedStage else TunnelStage.Idle
    val resolvedWarning = if (status == TunnelStatus.Connecting || reportedStage == TunnelStage.Geo) {
        // Here detail takes priority, and warning is used only when detail is null.
        report.detail ?: report.warning
    } else {
        report.warning
    }
    return copy(
        stage = resolvedStage,
        connectionDetail = resolvedWarning?.takeIf(String::isNotBlank),
        downloadProgress = report.progress.takeIf { reportedStage == TunnelStage.Geo },
        geoReady = report.geoReady,
        usesBundledGeo = report.usesBundledGeo,
        geoUpdateReady = report.geoUpdateReady,
    )
}
