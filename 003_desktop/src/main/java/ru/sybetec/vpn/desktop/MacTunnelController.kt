package ru.sybetec.vpn.desktop

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.config.XrayConfigWriter
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.HelperStateUi

/**
 * Desktop implementation of [TunnelController] for macOS.
 *
 * Connecting runs a system-wide tunnel through the privileged helper. The xray
 * binary must be present in [engineDirectory]; if absent, the UI gets a clear
 * failure instead of a silent non-start.
 */
class MacTunnelController(
    private val engineDirectory: File,
    private val geoDirectory: File? = null,
    private val helper: PrivilegedHelper = PrivilegedHelper(null),
    private val privilegedDirectory: File = File("/Library/Application Support/SYBETEC VPN"),
) : TunnelController {

    /**
     * Volatile because the shutdown hook reads this flag from its own thread, outside the lock.
     */
    @Volatile
    private var activeSystem = false

    /** Incremented by every connect/disconnect request; stale requests compare against it. */
    private val generation = AtomicLong()

    /**
     * Serialises every start and stop so a helper call never overlaps another.
     */
    private val lifecycle = Mutex()

    /**
     * SupervisorJob keeps the scope usable after a failed disconnect job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _snapshot = MutableStateFlow(TunnelSnapshot())
    override val snapshot: StateFlow<TunnelSnapshot> = _snapshot.asStateFlow()

    override fun helperState(): HelperStateUi = when (HelperBridge.status()) {
        HelperBridge.Code.Enabled -> HelperStateUi.Ready
        HelperBridge.Code.RequiresApproval -> HelperStateUi.NeedsApproval
        HelperBridge.Code.NotRegistered -> HelperStateUi.NotInstalled
        HelperBridge.Code.Failed -> HelperStateUi.Failed
        // Inside the app bundle the helper is merely not installed yet;
        // elsewhere the system tunnel is unsupported.
        HelperBridge.Code.NotFound, HelperBridge.Code.Unknown ->
            if (HelperBridge.runningInsideApp()) HelperStateUi.NotInstalled else HelperStateUi.Unsupported
    }

    override suspend fun installHelper(): HelperStateUi = withContext(Dispatchers.IO) {
        // Unlike helperState, NotFound and Unknown map to Failed here.
        when (HelperBridge.register()) {
            HelperBridge.Code.Enabled -> HelperStateUi.Ready
            HelperBridge.Code.RequiresApproval -> HelperStateUi.NeedsApproval
            HelperBridge.Code.NotRegistered -> HelperStateUi.NotInstalled
            else -> HelperStateUi.Failed
        }
    }

    override fun openLoginItems() {
        runCatching {
            ProcessBuilder(
                "open",
                "x-apple.systempreferences:com.apple.LoginItems-Settings.extension",
            ).start()
        }
    }

    private val binary: File get() = File(engineDirectory, "xray")

    private val available: Boolean get() = binary.canExecute()

    /** First line of the core's version output, or null when the core is unavailable. */
    override fun coreVersion(): String? {
        if (!available) return null
        return runCatching {
            val process = ProcessBuilder(binary.absolutePath, "version")
                .redirectErrorStream(true)
                .start()
            // Reading to end of stream first keeps the process from blocking on a full pipe;
            // stderr is merged in.
            val text = process.inputStream.bufferedReader().readText()
            // The wait is capped at five seconds, and a timeout is ignored because the text is
            // already read.
            process.waitFor(5, TimeUnit.SECONDS)
            text.lineSequence().firstOrNull()?.trim()
        }.getOrNull()
    }

    override suspend fun connect(node: ProxyNode, policy: RoutingPolicy) {
        connectInternal(node, policy, startupOnly = false)
    }

    override suspend fun connectOnLaunch(node: ProxyNode, policy: RoutingPolicy): Boolean =
        connectInternal(node, policy, startupOnly = true)

    private suspend fun connectInternal(
        node: ProxyNode,
        policy: RoutingPolicy,
        startupOnly: Boolean,
    ): Boolean {
        // Stays true on failure or a superseded request; it is false only when launch adopts a
        // tunnel that is already running.
        var started = true
        // The ticket is taken before waiting for the lock, so a later connect or disconnect makes
        // this request stale while it is still queued.
        val ticket = generation.incrementAndGet()
        withContext(Dispatchers.IO) {
            lifecycle.withLock {
                if (ticket != generation.get()) return@withLock
                // At launch an already running helper tunnel is adopted instead of restarted, and
                // the caller is told it was not started here.
                if (startupOnly && helper.tunnelRunning()) {
                    started = false
                    activeSystem = true
                    _snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
                    return@withLock
                }
                try {
                    stopLocked()
                    _snapshot.value = TunnelSnapshot(TunnelStatus.Connecting, stage = TunnelStage.Config)

                    // Without the core there's no traffic to tunnel, so report a
                    // clear failure rather than silently flipping to "connected".
                    if (!available) {
                        fail("Ядро не установлено: запустите scripts/fetch-xray-macos.sh")
                        return@withLock
                    }

                    connectSystem(node, policy)
                    // A newer request arrived while the tunnel was coming up, so the tunnel is
                    // torn down rather than left running.
                    if (ticket != generation.get()) stopLocked()
                } catch (failure: Exception) {
                    // A failing stop must not hide the original failure.
                    runCatching { stopLocked() }
                    // A stale request stays silent so it cannot overwrite the newer request's
                    // state.
                    if (ticket == generation.get()) {
                        fail("Не удалось запустить или остановить VPN-ядро")
                    }
                    // The cleanup above still runs on cancellation, but cancellation is rethrown
                    // so the coroutine actually ends.
                    if (failure is CancellationException) throw failure
                }
            }
        }
        return started
    }

    /** System-wide tunnel over the privileged helper, or a distinct failure explanation. */
    private suspend fun connectSystem(node: ProxyNode, policy: RoutingPolicy) {
        when (helperState()) {
            HelperStateUi.Ready -> {
                // Write the config into the privileged directory and hand both
                // paths to the daemon.
                val config = File(privilegedDirectory, "tunnel.json")
                runCatching {
                    privilegedDirectory.mkdirs()
                    // Point the daemon at our co-located DAT files so it resolves
                    // geosite:/geoip: instead of looking for a global asset dir.
                    val assetDir = geoDirectory?.takeIf { it.isDirectory }?.absolutePath
                    config.writeText(
                        XrayConfigWriter.build(
                            node = node,
                            policy = policy,
                            geoAssetDir = assetDir,
                            systemTunnel = true,
                        ),
                    )
                }.onFailure {
                    fail("Нет доступа к каталогу службы — переустановите приложение")
                    // This returns from connectSystem, leaving the snapshot Failed with
                    // activeSystem still false.
                    return
                }

                _snapshot.value = TunnelSnapshot(TunnelStatus.Connecting, stage = TunnelStage.Tunnel)
                // Set before startTunnel, so if the start fails, a later stop and the shutdown
                // hook still ask the helper to stop.
                activeSystem = true
                // Point the daemon at the engine inside the app bundle rather
                // than a user-writable directory.
                val contents = AppBundle.contents
                if (contents == null) {
                    activeSystem = false
                    fail("Системный туннель требует ядро внутри подписанного приложения")
                    return
                }
                val bundledEngine = File(contents, "Resources/engine/xray")
                helper.startTunnel(bundledEngine.absolutePath, config.absolutePath)
                    .onSuccess { _snapshot.value = TunnelSnapshot(TunnelStatus.Connected) }
                    .onFailure { fail(it.message ?: "Служба не смогла поднять туннель") }
            }
            HelperStateUi.NeedsApproval ->
                fail("Разрешите «SYBETEC APP» в Системных настройках → Основные → Объекты входа")
            HelperStateUi.NotInstalled, HelperStateUi.Failed ->
                fail("Служба туннеля не установлена — включите её в настройках приложения")
            HelperStateUi.Unsupported ->
                fail("Системный туннель доступен только в установленном приложении")
        }
    }

    override fun disconnect() {
        val ticket = generation.incrementAndGet()
        scope.launch {
            lifecycle.withLock {
                if (ticket != generation.get()) return@withLock
                runCatching { stopLocked() }.onFailure {
                    fail("Не удалось подтвердить остановку VPN-ядра")
                }
            }
        }
    }

    /** Must run while holding [lifecycle]. */
    private fun stopLocked() {
        if (activeSystem) {
            // On failure this throws before the flag is cleared, so the next stop tries the helper
            // again and the snapshot keeps its old status.
            helper.stopTunnel().getOrThrow()
            activeSystem = false
        }
        _snapshot.value = TunnelSnapshot(TunnelStatus.Disconnected)
    }

    /** Stops the tunnel and suspends until it is down. */
    override suspend fun disconnectAndWait() = withContext(Dispatchers.IO) {
        // The ticket is bumped without being checked, only so that queued connect and disconnect
        // requests turn stale.
        generation.incrementAndGet()
        lifecycle.withLock { stopLocked() }
    }

    private fun fail(reason: String) {
        _snapshot.value = TunnelSnapshot(TunnelStatus.Failed, stage = TunnelStage.Idle, failure = reason)
    }

    /**
     * On JVM shutdown, stop the privileged tunnel if one is still up.
     */
    init {
        Runtime.getRuntime().addShutdownHook(
            Thread {
                // Runs without the lock, and the result is ignored because the JVM is exiting
                // anyway.
                if (activeSystem) runCatching { helper.stopTunnel() }
            },
        )
    }

}
