package ru.sybetec.vpn.ui.platform

import ru.sybetec.vpn.ui.latency.TcpProbeResult

/**
 * Default bodies describe a minimal platform: no update page, no TCP probing or latency, no
 * per-app routing or route inspector, and the panel page allowed.
 */
interface PlatformServices {
    val appVersion: String
    /** Where to send the user for updates, or null when no such page applies. */
    val appStoreUpdatesUrl: String?
        get() = null
    /**
     * Members without defaults must be supplied by every platform.
     */
    fun openUrl(url: String)
    fun copyToClipboard(text: String)
    /** Текст из системного буфера обмена, либо null если пусто/недоступно. */
    fun readClipboard(): String?
    /** Whether the panel page may be opened in the app. */
    val mayOpenPanelPage: Boolean get() = true
    /**
     * Measure a TCP connect to `host:port` from the device. The default reports
     * [TcpProbeResult.Failure.Unknown].
     */
    suspend fun probeTcp(host: String, port: Int, timeoutMs: Int): TcpProbeResult =
        TcpProbeResult.Failure.Unknown
    /** Whether real end-to-end ping is available on the current device. */
    val supportsLatency: Boolean get() = false
    /**
     * Whether the active platform measures latency by dialing through the VPN
     * socket instead of through the current host network.
     */
    val latencyBypassesTunnel: Boolean get() = false
    /** Installed applications as pairs of strings; empty where unsupported. */
    suspend fun installedApplications(): List<Pair<String, String>> = emptyList()
    /** Whether the platform enforces allow/deny lists for installed apps. */
    val supportsPerApplicationRouting: Boolean get() = false
    /** Whether this platform offers a VPN route inspector. */
    val supportsRouteInspector: Boolean get() = false
}
