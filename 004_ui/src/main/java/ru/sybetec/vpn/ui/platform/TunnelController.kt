package ru.sybetec.vpn.ui.platform

import kotlinx.coroutines.flow.StateFlow
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.ui.state.HelperStateUi

/**
 * Only snapshot, connect, disconnect and coreVersion must be implemented; permission checks
 * default to true and optional settings to null.
 */
interface TunnelController {
    val snapshot: StateFlow<TunnelSnapshot>
    /** Диагностические сообщения туннеля; `null` там, где их нет. */
    val diagnostics: StateFlow<List<TunnelDiagnostic>>? get() = null
    /** Системный kill switch; `null` на платформах, где он не применяется. */
    val systemKillSwitch: StateFlow<Boolean>? get() = null
    /** Сохраняет новое значение системного kill switch; по умолчанию ничего не делает. */
    suspend fun setSystemKillSwitch(enabled: Boolean) {}
    /** Системное авто‑подключение; `null` на платформах, где оно не применяется. */
    val systemAutoConnect: StateFlow<Boolean>? get() = null
    /**
     * Переключает системное авто‑подключение. Возвращает, учтено ли изменение;
     * по умолчанию — `false`.
     */
    suspend fun setSystemAutoConnect(enabled: Boolean): Boolean = false
    /** Хинт о том, видно ли экран подключения; по умолчанию игнорируется. */
    fun setUiVisible(visible: Boolean) {}
    suspend fun connect(node: ProxyNode, policy: RoutingPolicy)
    /**
     * Connects only when the tunnel is disconnected or failed. Returns whether a
     * connection was started.
     */
    suspend fun connectOnLaunch(node: ProxyNode, policy: RoutingPolicy): Boolean {
        // Any other status, such as Connecting or Connected, leaves the running session alone.
        if (snapshot.value.status != TunnelStatus.Disconnected && snapshot.value.status != TunnelStatus.Failed) {
            return false
        }
        // True means connect returned, not that the tunnel reached Connected.
        connect(node, policy)
        return true
    }
    fun disconnect()
    /** Disconnects and waits for completion; the default only calls [disconnect]. */
    suspend fun disconnectAndWait() {
        // Without an override this returns once disconnect() returns, possibly before the status
        // reaches Disconnected.
        disconnect()
    }
    /** Version of the tunnel core, or `null` when unknown. */
    fun coreVersion(): String?
    fun useGeoSources(geoIpUrl: String?, geoSiteUrl: String?) {}
    /** Должно ли само приложение загружать гео-данные ядра. */
    val fetchesGeoAssets: Boolean get() = false

    /** Byte counters for the live session, or `null` while disconnected / unsupported. */
    fun trafficCounters(): TrafficCounters? = null

    /** Epoch millis of the moment the current session connected; `null` when unknown. */
    fun connectedSinceMillis(): Long? = null

    /** Whether VPN access has already been granted; no dialog is displayed here. */
    suspend fun hasVpnPermission(): Boolean = true

    /** Запрос на согласие на VPN. Возвращает результат согласия. */
    suspend fun requestVpnPermission(): Boolean = true

    /** Helper service state; unsupported by default. */
    fun helperState(): HelperStateUi = HelperStateUi.Unsupported
    /**
     * By default nothing is installed; the current helperState() is returned, which is Unsupported
     * unless overridden.
     */
    suspend fun installHelper(): HelperStateUi = helperState()
    /** Opens Login Items settings; no-op by default. */
    fun openLoginItems() {}
}
