/*
 * Turns each tunnel snapshot into view-model UI state. It first republishes latency. It then
 * rewrites the home phase, stage and status fields, and updates the routing geo-list info when the
 * tunnel fetches geo assets. Finally it refreshes helper state, throughput tracking and VPN
 * permission. Each emit reads and writes the shared _home, _routing and _settings flows in this
 * sequence, so later copies build on the earlier writes.
 */
package ru.sybetec.vpn.ui

internal class TunnelSnapshotCollector(private val viewModel: SybetecViewModel) : kotlinx.coroutines.flow.FlowCollector<ru.sybetec.vpn.ui.platform.TunnelSnapshot> {
    override suspend fun emit(snapshot: ru.sybetec.vpn.ui.platform.TunnelSnapshot) {
        viewModel.publishLatency()
        viewModel._home.value = viewModel._home.value.copy(
            phase = when (snapshot.status) {
                ru.sybetec.vpn.ui.platform.TunnelStatus.Disconnected -> ru.sybetec.vpn.ui.state.TunnelPhase.Disconnected
                ru.sybetec.vpn.ui.platform.TunnelStatus.Connecting -> ru.sybetec.vpn.ui.state.TunnelPhase.Connecting
                ru.sybetec.vpn.ui.platform.TunnelStatus.Connected -> ru.sybetec.vpn.ui.state.TunnelPhase.Connected
                ru.sybetec.vpn.ui.platform.TunnelStatus.Failed -> ru.sybetec.vpn.ui.state.TunnelPhase.Failed
            },
            stage = ru.sybetec.vpn.ui.state.StartupStage.valueOf(snapshot.stage.name),
            statusLabel = snapshot.statusLabel,
            connectionDetail = snapshot.connectionDetail,
            downloadProgress = snapshot.downloadProgress,
            errorText = snapshot.failure,
        )
        if (viewModel.tunnel.fetchesGeoAssets) {
            viewModel._routing.value = viewModel._routing.value.copy(
                geoReady = snapshot.geoReady ?: viewModel._routing.value.geoReady,
                sourceLabel = when {
                    snapshot.usesBundledGeo -> "Встроенные списки адресов"
                    viewModel.routingSelection.panel == null -> "Стандартные списки адресов"
                    else -> "Списки выбранной подписки"
                },
                geoUpdating = snapshot.stage == ru.sybetec.vpn.ui.platform.TunnelStage.Geo,
                geoMessage = snapshot.connectionDetail,
            )
        }
        // A snapshot that is also Connecting at the Config stage has this flag cleared again just
        // below, so false wins when both hold.
        if (snapshot.geoUpdateReady) viewModel._home.value = viewModel._home.value.copy(reconnectRequired = true)
        if (snapshot.status == ru.sybetec.vpn.ui.platform.TunnelStatus.Connecting && snapshot.stage == ru.sybetec.vpn.ui.platform.TunnelStage.Config) {
            viewModel._home.value = viewModel._home.value.copy(reconnectRequired = false)
        }
        viewModel._settings.value = viewModel._settings.value.copy(helper = viewModel.tunnel.helperState())
        viewModel.followThroughput(snapshot.status == ru.sybetec.vpn.ui.platform.TunnelStatus.Connected)
        // Permission is rechecked on every snapshot that is not Connecting, including Connected,
        // Disconnected and Failed.
        if (snapshot.status != ru.sybetec.vpn.ui.platform.TunnelStatus.Connecting) viewModel.refreshVpnPermission()
    }
}
