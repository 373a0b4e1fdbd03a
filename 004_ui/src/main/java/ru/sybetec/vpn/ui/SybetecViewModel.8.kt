package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.ThroughputMeter
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.SettingsUiState

class SybetecViewModel : ViewModel() {
    private lateinit var store: SubscriptionStore
    private lateinit var tunnel: TunnelController
    private lateinit var meter: ThroughputMeter
    private var throughput: Job? = null

    private lateinit var _home: MutableStateFlow<HomeUiState>
    private lateinit var _settings: MutableStateFlow<SettingsUiState>
    private var uiVisible: Boolean = false

    private suspend fun connectAndRemember(node: ProxyNode, startupOnly: Boolean = false): Boolean {
        // Read before connecting, so the key reflects the selection at call time even if the store
        // changes while this suspends.
        val selectedKey = store.selectedServerKey
        // Only the launch-time connect reports failure; a regular connect is confirmed via the snapshot below.
        if (startupOnly) {
            if (!tunnel.connectOnLaunch(node, getPolicy())) return false
        } else {
            tunnel.connect(node, getPolicy())
        }
        // Suspends until the tunnel settles on Connected, Error or Idle, so intermediate states
        // never decide what gets remembered.
        val confirmed = tunnel.snapshot.first { it.status == TunnelStatus.Connected || it.status == TunnelStatus.Error || it.status == TunnelStatus.Idle }
        if (
            selectedKey != null &&
            confirmed.status == TunnelStatus.Connected &&
            (confirmed.connectedServerKey == null || confirmed.connectedServerKey == selectedKey)
        ) {
            if (persist { store.rememberSuccessfulConnection(selectedKey) }) {
                _settings.value = _settings.value.copy(
                    startupMessage = if (tunnel.systemAutoConnect == null) _settings.value.startupMessage else null,
                    lastConnectedServerName = store.resolveLastConnectedNode()?.name,
                )
            }
        } else if (
            confirmed.status == TunnelStatus.Connected &&
            confirmed.connectedServerKey != null &&
            tunnel.systemAutoConnect != null &&
            persist { store.selectNode(confirmed.connectedServerKey) }
        ) {
            // System auto-connect brought up a different server. The selection now points to it,
            // so state is reloaded before routing is restored from that selection.
            reload()
            restoreRoutingFromSelection()
        }
        // False only when the launch-time connect fails; Error or Idle outcomes still return true.
        return true
    }

    fun followThroughput(connected: Boolean) {
        if (connected && uiVisible) {
            // Repeated calls must not stack sampling loops.
            if (throughput?.isActive == true) return
            meter.start(tunnel.connectedSinceMillis())
            throughput = viewModelScope.launch {
                while (true) {
                    delay(1_000)
                    val sample = meter.sample()
                    _home.value = _home.value.copy(
                        uploadRate = sample.uploadRate,
                        downloadRate = sample.downloadRate,
                        uptime = sample.uptime,
                    )
                }
            }
        } else {
            throughput?.cancel()
            throughput = null
            _home.value = _home.value.copy(uploadRate = null, downloadRate = null, uptime = null)
        }
    }

    suspend fun refreshVpnPermission() {
        // A failed check counts as granted, so no permission message appears on error.
        val granted = runCatching { tunnel.hasVpnPermission() }.getOrDefault(true)
        _home.value = _home.value.copy(
            vpnPermissionMessage = !granted,
        )
    }

    suspend fun requestVpnPermission() {
        // A failed request counts as denied.
        val granted = runCatching { tunnel.requestVpnPermission() }.getOrDefault(false)
        _home.value = _home.value.copy(
            vpnPermissionMessage = !granted,
        )
        log(
            if (granted) "Инфо" else "Внимание",
            if (granted) "Разрешение на VPN получено" else "Разрешение на VPN не выдано",
        )
    }

}
