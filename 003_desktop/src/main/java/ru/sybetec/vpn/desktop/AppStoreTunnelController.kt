/*
 * Drives a system VPN tunnel that runs in a separate extension, working through an
 * AppStoreTunnelSession. connect installs the configuration JSON, starts the session and waits for
 * a status from connecting to reasserting; disconnect and disconnectAndWait stop the session. A
 * background loop polls once a second and maps the status code, the last error and the startup
 * report into the snapshot flow, but it skips that work while a connect is running. A generation
 * counter lets a newer connect or disconnect silence an older connect that is still in flight.
 */
package ru.sybetec.vpn.desktop

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.sybetec.vpn.core.config.AppleProviderConfig
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.ui.platform.TrafficCounters
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.platform.withAppleStartup

/**
 * App Store build of [TunnelController]: the packet tunnel extension runs the tunnel. This side
 * installs the provider configuration built by [AppleProviderConfig], starts and stops the
 * session and follows its status and startup report.
 */
class AppStoreTunnelController(
    private val session: AppStoreTunnelSession = TunnelBridge,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : TunnelController {
    private val _snapshot = MutableStateFlow(TunnelSnapshot())
    override val snapshot: StateFlow<TunnelSnapshot> = _snapshot.asStateFlow()
    /**
     * _killSwitch must be declared above systemKillSwitch, because property initializers run in
     * order and the initializer below writes into it while the object is built.
     */
    private val _killSwitch = MutableStateFlow(false)
    /** Null where the extension does not expose its kill switch. */
    override val systemKillSwitch: StateFlow<Boolean>? =
        session.killSwitchEnabled()?.let { enabled -> _killSwitch.value = enabled; _killSwitch.asStateFlow() }
    /** The extension downloads the geo lists itself from the URLs in its configuration. */
    override val fetchesGeoAssets = true
    /**
     * Written by useGeoSources from any thread; connect reads it once at its start, so a change
     * made after that only applies to the next connect.
     */
    @Volatile
    private var geoSources: Pair<String?, String?> = null to null
    /** Incremented by every connect and disconnect; a superseded connect stops waiting and stays silent. */
    private val generation = AtomicLong()
    /** Set while connect prepares and starts the tunnel, so the poll does not overwrite its progress. */
    @Volatile
    private var connecting = false
    /** Set by disconnect, so the drop that follows is not shown as a failure. */
    @Volatile
    private var stopRequested = false

    /**
     * The loop runs until the scope is cancelled. runCatching stops one failed status read from
     * ending the loop, so the next tick simply tries again.
     */
    init {
        scope.launch {
            while (true) {
                if (!connecting) runCatching { follow() }
                delay(POLL_MS)
            }
        }
    }

    override fun useGeoSources(geoIpUrl: String?, geoSiteUrl: String?) { geoSources = geoIpUrl to geoSiteUrl }

    override suspend fun connect(node: ProxyNode, policy: RoutingPolicy) {
        // Example: if this connect takes ticket 7 and a disconnect then raises the counter to 8,
        // this connect skips the start or leaves its wait early, and it reports no failure.
        val ticket = generation.incrementAndGet()
        // The flag is set before the first snapshot write so that the poll cannot replace the
        // Config stage with the session's stale status.
        connecting = true
        // A fresh connect clears the stop flag, so a later drop counts as unrequested again.
        stopRequested = false
        try {
            withContext(Dispatchers.IO) {
                _snapshot.value = TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Config)
                val (geoIp, geoSite) = geoSources
                // The extension reads its configuration as one JSON object of strings.
                session.install(Json.encodeToString(AppleProviderConfig.build(node, policy, geoIp, geoSite))).getOrThrow()
                // A newer request arrived during the install, so the tunnel is not started for
                // this one.
                if (ticket != generation.get()) return@withContext
                _snapshot.value = TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Tunnel)
                session.start().getOrThrow()
                // The extension reports Connecting shortly after the start; a newer request ends the wait.
                withTimeoutOrNull(START_TIMEOUT_MS) {
                    // The loop ends when the status reaches 2–4 or when the ticket is superseded.
                    // Both of those return non-null, so only running out the 30 s raises the
                    // error.
                    while (ticket == generation.get() && session.status() !in STATUS_CONNECTING..STATUS_REASSERTING) delay(200)
                } ?: error(session.lastDisconnectError() ?: "Туннель не запустился")
            }
        } catch (failure: Exception) {
            // Cancellation is rethrown so that the caller's coroutine cancels normally instead of
            // showing a failure.
            if (failure is CancellationException) throw failure
            // A superseded request stays silent so it cannot overwrite the newer request's state.
            if (ticket == generation.get()) fail(failure.message ?: "Не удалось запустить VPN")
        } finally {
            // The flag is cleared on every exit path, so the poll always resumes once connect
            // returns.
            connecting = false
        }
    }

    override fun disconnect() {
        // Raising the generation first makes an in-flight connect stop waiting and stay silent.
        generation.incrementAndGet()
        stopRequested = true
        scope.launch {
            // The stop runs on the scope, so disconnect returns at once; a failure to stop still
            // reaches the snapshot.
            runCatching { session.stop() }.onFailure { fail(it.message ?: "Не удалось остановить VPN") }
        }
    }

    /** Stops the tunnel and throws when the extension does not report it down in time. */
    override suspend fun disconnectAndWait() {
        generation.incrementAndGet()
        stopRequested = true
        withContext(Dispatchers.IO) {
            session.stop()
            withTimeoutOrNull(STOP_TIMEOUT_MS) {
                // Waits while the status is in 2–5, from connecting through disconnecting; any
                // other code, such as 1, counts as down.
                while (session.status() in STATUS_CONNECTING..STATUS_DISCONNECTING) delay(200)
            } ?: error("Расширение не подтвердило остановку VPN")
            // The snapshot is reset only after the extension confirms the stop. On a timeout the
            // error is thrown and the snapshot stays as the poll sets it.
            _snapshot.value = TunnelSnapshot()
        }
    }

    /** The engine runs inside the extension, which reports no version. */
    override fun coreVersion(): String? = null

    override fun trafficCounters(): TrafficCounters? {
        // Counters are read only while the snapshot is Connected. The received count is required,
        // and a missing sent count becomes 0.
        if (_snapshot.value.status != TunnelStatus.Connected) return null
        val received = session.bytes(sent = false) ?: return null
        return TrafficCounters(received, session.bytes(sent = true) ?: 0)
    }

    override fun connectedSinceMillis(): Long? = session.connectedSinceMillis()

    override suspend fun setSystemKillSwitch(enabled: Boolean) {
        withContext(Dispatchers.IO) { session.setKillSwitch(enabled).getOrThrow() }
        // The value the extension reports after the change wins; the requested value is used only
        // when the extension reports none.
        _killSwitch.value = session.killSwitchEnabled() ?: enabled
    }

    /** Reads the extension's status and folds its startup report into the snapshot. */
    private fun follow() {
        val current = _snapshot.value
        // Codes 2 and 4 map to Connecting at the Core stage, and code 5 keeps the current snapshot
        // so that a stop in progress does not change what is shown.
        val next = when (session.status()) {
            STATUS_CONNECTED -> TunnelSnapshot(TunnelStatus.Connected)
            STATUS_CONNECTING, STATUS_REASSERTING -> TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Core)
            STATUS_DISCONNECTING -> current
            else -> when {
                // A failure stays until the extension reports the tunnel coming up again.
                current.status == TunnelStatus.Failed -> current
                // A drop nobody asked for shows the extension's reason when it gives one.
                !stopRequested && current.status != TunnelStatus.Disconnected ->
                    session.lastDisconnectError()?.let { TunnelSnapshot(TunnelStatus.Failed, failure = it) } ?: TunnelSnapshot()
                session.killSwitchBlocking() -> TunnelSnapshot(statusLabel = "Интернет заблокирован · Kill Switch")
                else -> TunnelSnapshot()
            }
        }
        // A startup report, when the session has one, is applied over the mapped snapshot; without
        // one the mapped snapshot is published as it is.
        _snapshot.value = session.startupReport()?.let(next::withAppleStartup) ?: next
        session.killSwitchEnabled()?.let { _killSwitch.value = it }
    }

    private fun fail(message: String) {
        // A failure always resets the stage to Idle, which drops any progress that was shown.
        _snapshot.value = TunnelSnapshot(TunnelStatus.Failed, TunnelStage.Idle, failure = message)
    }

    private companion object {
        const val POLL_MS = 1_000L
        const val START_TIMEOUT_MS = 30_000L
        const val STOP_TIMEOUT_MS = 20_000L
        // Status codes of the system VPN connection, as the session reports them.
        const val STATUS_CONNECTING = 2
        const val STATUS_CONNECTED = 3
        const val STATUS_REASSERTING = 4
        const val STATUS_DISCONNECTING = 5
    }
}
