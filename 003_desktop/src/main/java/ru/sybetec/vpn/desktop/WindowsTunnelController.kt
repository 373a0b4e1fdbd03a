/*
 * Drives a Windows VPN tunnel by sending JSON commands to a background service, through
 * ServicePipe or, when the pipe is unavailable, by running the installed service executable. A
 * background loop polls "status", and each reply goes through follow, which updates the kill
 * switch flag, the diagnostics and the published snapshot. Connect, disconnect, kill switch
 * changes and polling all take the lifecycle mutex. A generation counter lets a newer connect or
 * disconnect supersede an older one. The connecting flag keeps polls from overwriting the
 * Connecting state. Windows proxy settings are restored from a saved file around start and stop.
 */
package ru.sybetec.vpn.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.sybetec.vpn.core.config.GeoRuleSetConverter
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.config.SingBoxConfigWriter
import ru.sybetec.vpn.core.config.TrustTunnelConfigWriter
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.desktop.network.ServicePipe
import ru.sybetec.vpn.desktop.network.WindowsSystemProxy
import ru.sybetec.vpn.ui.platform.TrafficCounters
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelDiagnostic
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus

/**
 * The default scope uses a SupervisorJob, so a failing launched coroutine does not cancel the poll
 * loop or other launches.
 */
class WindowsTunnelController(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)) : TunnelController {
    /**
     * ignoreUnknownKeys lets replies with extra fields still decode. explicitNulls = false leaves
     * null request fields out of the encoded line.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    private val _snapshot = MutableStateFlow(TunnelSnapshot())
    override val snapshot: StateFlow<TunnelSnapshot> = _snapshot.asStateFlow()
    private val _killSwitch = MutableStateFlow(false)
    override val systemKillSwitch: StateFlow<Boolean> = _killSwitch.asStateFlow()
    private val _diagnostics = MutableStateFlow<List<TunnelDiagnostic>>(emptyList())
    override val diagnostics: StateFlow<List<TunnelDiagnostic>> = _diagnostics.asStateFlow()
    @Volatile
    private var last: ServiceResponse? = null
    @Volatile
    private var geoSources: Pair<String?, String?>? = null
    @Volatile
    private var connecting = false
    private val lifecycle = Mutex()
    /**
     * Every connect and disconnect increments this. An operation holding an older value abandons
     * or rolls back its work.
     */
    private val generation = AtomicLong()
    @Volatile
    private var activeStartId: String? = null
    /**
     * Writes mode "tun" to the user preferences each time a controller is constructed.
     */
    private val preferences = Preferences.userRoot().node("ru/sybetec/vpn/connection").also { it.put("mode", "tun") }
    /**
     * The saved proxy file lives under LOCALAPPDATA, or under the user home when that variable is
     * unset.
     */
    private val systemProxy = WindowsSystemProxy(
        File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "SYBETEC APP/proxy-previous.json")
    )
    override val fetchesGeoAssets = true
    @Volatile
    private var uiVisible = true
    override fun useGeoSources(geoIpUrl: String?, geoSiteUrl: String?) { geoSources = geoIpUrl to geoSiteUrl }
    override fun setUiVisible(visible: Boolean) { this.uiVisible = visible }
    init {
        // Puts back any proxy settings saved earlier before polling begins. A failure is reported
        // but does not stop the loop.
        scope.launch {
            runCatching { systemProxy.restore() }.onFailure {
                fail("Не удалось восстановить прежние настройки прокси Windows")
            }
            while (true) {
                // connecting is checked both before and after taking the lock. A poll therefore
                // neither queues behind a connect nor reports status in the middle of one.
                if (!connecting) lifecycle.withLock { if (!connecting) follow(call(ServiceRequest("status"))) }
                // A hidden UI polls every 5 s whatever the state. A visible one polls every 10 s
                // when disconnected, otherwise every POLL_MS (1.5 s).
                val interval = when {
                    !uiVisible -> 5_000L
                    _snapshot.value.status == TunnelStatus.Disconnected -> 10_000L
                    else -> POLL_MS
                }
                delay(interval)
            }
        }
    }
    override suspend fun connect(node: ProxyNode, policy: RoutingPolicy) { connectInternal(node, policy, startupOnly = false) }
    override suspend fun connectOnLaunch(node: ProxyNode, policy: RoutingPolicy): Boolean = connectInternal(node, policy, startupOnly = true)

    private suspend fun connectInternal(node: ProxyNode, policy: RoutingPolicy, startupOnly: Boolean): Boolean {
        // Ticket for this attempt; compared with generation before and after the start call.
        val ticket = generation.incrementAndGet()
        var proceeded = true
        withContext(Dispatchers.IO) { lifecycle.withLock {
            // A later connect or disconnect arrived while this one waited for the lock, so it does
            // nothing, and proceeded stays true.
            if (ticket != generation.get()) return@withLock
            try {
                val current = call(ServiceRequest("status"))
                // A launch-time connect adopts an already running tunnel instead of restarting it,
                // and reports false.
                if (startupOnly && current?.running == true) {
                    proceeded = false
                    follow(current)
                    return@withLock
                }
                connecting = true
                _snapshot.value = TunnelSnapshot(status = TunnelStatus.Connecting, stage = TunnelStage.Config)
                // Only protocol version 3 is accepted. A null status reply also fails here, after
                // Connecting was already shown.
                if (current?.protocolVersion != 3) {
                    fail("Модуль службы устарел или недоступен. Переустановите последнюю версию SYBETEC APP.")
                    return@withLock
                }
                // Each geo rule set the policy references is mapped by its tag to the literal path
                // "service-owned".
                val geoPaths = GeoRuleSetConverter.references(policy).associate {
                    SingBoxConfigWriter.ruleSetTag(it) to "service-owned"
                }
                // A TrustTunnel node gets only routing rules. Any other node gets a full sing-box
                // config with systemTunnel = true.
                fun configJson(rules: RoutingPolicy, includeGeo: Boolean): String =
                    if (node is ProxyNode.TrustTunnel)
                        SingBoxConfigWriter.routes(rules, ruleSetPaths = if (includeGeo) geoPaths else emptyMap())
                    else SingBoxConfigWriter.build(
                        node, rules, systemTunnel = true,
                        ruleSetPaths = if (includeGeo) geoPaths else emptyMap()
                    )
                val configJson = configJson(policy, includeGeo = true)
                // This config drops the geo lists. It is sent as configWithoutGeo only when it
                // differs from the full config.
                val degradedConfigJson = configJson(policy.withoutGeoLists(), includeGeo = false)
                _snapshot.value = TunnelSnapshot(status = TunnelStatus.Connecting, stage = TunnelStage.Core)
                val startId = UUID.randomUUID().toString()
                activeStartId = startId
                val trustTunnel = (node as? ProxyNode.TrustTunnel)?.let { TrustTunnelConfigWriter.request(it, policy) }
                val geo = geoSources
                val response = call(ServiceRequest(
                    cmd = "start", config = configJson,
                    configWithoutGeo = degradedConfigJson.takeIf { it != configJson },
                    geoipUrl = geo?.first, geositeUrl = geo?.second,
                    trust = trustTunnel, backend = "singbox",
                    mode = "tun", startId = startId
                ))
                // Superseded during the long start call, the attempt stops the tunnel and restores
                // the proxy. The newer operation publishes the state.
                if (ticket != generation.get()) {
                    call(ServiceRequest("stop"))
                    runCatching { systemProxy.restore() }
                    return@withLock
                }
                // A null reply leaves the start unconfirmed, so the service is told to cancel this
                // startId and to stop.
                if (response == null) {
                    call(ServiceRequest("cancelStart", startId = startId))
                    call(ServiceRequest("stop"))
                    runCatching { systemProxy.restore() }
                    fail("Служба не подтвердила запуск VPN. Переустановите последнюю версию приложения.")
                    return@withLock
                }
                // The service answered but the tunnel is not running. Its error text, if any,
                // becomes the failure message.
                if (!response.ok || !response.running) {
                    fail(response.error ?: "Туннель не запустился")
                    return@withLock
                }
                // If restoring the proxy after a successful start throws, the tunnel is stopped
                // and the exception message shown.
                runCatching { systemProxy.restore() }.onFailure {
                    call(ServiceRequest("stop"))
                    fail(it.message ?: "Ошибка настройки прокси")
                    return@withLock
                }
                follow(response)
            } catch (e: Exception) {
                call(ServiceRequest("stop"))
                runCatching { systemProxy.restore() }
                fail("Не удалось подготовить подключение. Смотрите технический журнал.")
            } finally {
                // Runs on every path, early returns included, so polling resumes.
                connecting = false
            }
        } }
        // False only when startupOnly found a running tunnel.
        return proceeded
    }

    override fun disconnect() {
        // Bumping generation makes an in-flight connect roll back at its post-start check. The
        // label changes at once, before the lock is taken.
        val stopping = generation.incrementAndGet()
        _snapshot.value = _snapshot.value.copy(
            statusLabel = "Отключение VPN…"
        )
        val startId = activeStartId
        scope.launch {
            // cancelStart is sent outside the lock, so it can reach the service while connect is
            // blocked in its start call.
            startId?.let { call(ServiceRequest("cancelStart", startId = it)) }
            lifecycle.withLock {
                // A later connect or disconnect superseded this one, so this stop is skipped.
                if (stopping != generation.get()) return@withLock
                runCatching { stopAndRestore() }
                    .onFailure { fail("Не удалось подтвердить остановку VPN — проверьте службу SYBETEC APP") }
            }
        }
    }

    /**
     * Unlike disconnect, this has no supersede check and lets a stop failure propagate to the
     * caller.
     */
    override suspend fun disconnectAndWait() { withContext(Dispatchers.IO) {
        generation.incrementAndGet()
        activeStartId?.let { call(ServiceRequest("cancelStart", startId = it)) }
        lifecycle.withLock { stopAndRestore() }
    } }

    /**
     * Restores the proxy whatever the reply says. It then throws unless the reply is ok and not
     * running. follow runs only when the stop is confirmed.
     */
    private fun stopAndRestore() {
        val response = call(ServiceRequest("stop"))
        systemProxy.restore()
        if (response == null || !response.ok || response.running)
            error("Служба не подтвердила остановку VPN")
        follow(response)
    }
    override suspend fun setSystemKillSwitch(enabled: Boolean) { withContext(Dispatchers.IO) { lifecycle.withLock {
        val response = call(ServiceRequest("killSwitch", killSwitch = enabled))
        // On a null or mismatched reply, the flow is resynced from a fresh status before throwing.
        if (response == null || !response.ok || response.killSwitch != enabled) {
            call(ServiceRequest("status"))?.killSwitch?.let { _killSwitch.value = it }
            error(response?.error ?: "Служба не подтвердила состояние Kill Switch")
        }
        follow(response)
    } } }
    /**
     * Falls back to a fixed version string when no reply has carried a version.
     */
    override fun coreVersion(): String? = last?.version ?: "sing-box-lx 1.14.3-lx.23 · TrustTunnel 1.1.11"
    /**
     * Counters exist only while running; missing rx or tx counts as 0.
     */
    override fun trafficCounters() = last?.takeIf { it.running }?.let { TrafficCounters(it.rx ?: 0, it.tx ?: 0) }
    override fun connectedSinceMillis() = last?.takeIf { it.running }?.since
    /**
     * Updates the kill switch and diagnostics only when the reply carries them. It restores the
     * proxy whenever the service reports not running.
     */
    private fun follow(response: ServiceResponse?) {
        response?.killSwitch?.let { _killSwitch.value = it }
        response?.diagnostics?.let { values ->
            _diagnostics.value = values.map { TunnelDiagnostic(it.id, it.time, it.message) }
        }
        if (response?.running == false) runCatching { systemProxy.restore() }
        last = response
        val current = _snapshot.value
        // Cases are tried in order, so an error beats a kill switch label. Example: running =
        // true, ready = true, mode "tun", rx = 0 gives Connected with the no-incoming-traffic
        // label.
        _snapshot.value = when {
            // With no reply, an active tunnel keeps its status but gains an unconfirmed-stop
            // failure. A Failed state is kept, and anything else resets.
            response == null -> when (current.status) {
                TunnelStatus.Connected, TunnelStatus.Connecting ->
                    current.copy(failure = "Служба не отвечает. Остановка VPN не подтверждена.", statusLabel = "Служба не отвечает")
                TunnelStatus.Failed -> current
                else -> TunnelSnapshot()
            }
            !response.running && !response.error.isNullOrBlank() ->
                TunnelSnapshot(TunnelStatus.Failed, failure = response.error,
                    statusLabel = if (response.killSwitch == true) "Интернет заблокирован · Kill Switch" else null)
            !response.running && response.killSwitch == true ->
                TunnelSnapshot(statusLabel = "Интернет заблокирован · Kill Switch")
            response.running && !response.ready && response.killSwitch == true ->
                TunnelSnapshot(statusLabel = "Восстанавливаем VPN · Kill Switch")
            response.running && !response.ready ->
                TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Core)
            response.running -> {
                val label = when {
                    response.mode == "proxy" -> "Прокси включён"
                    (response.rx ?: 0) == 0L -> "Туннель запущен — входящий трафик пока не получен"
                    else -> null
                }
                TunnelSnapshot(TunnelStatus.Connected, TunnelStage.Idle, statusLabel = label)
            }
            // Not running, no error and no kill switch leaves an existing failure in place, so the
            // next poll does not clear it.
            current.status == TunnelStatus.Failed -> current
            else -> TunnelSnapshot()
        }
    }
    private fun fail(message: String) {
        // Adds the kill switch blocked label when the last known kill switch state is on.
        _snapshot.value = TunnelSnapshot(TunnelStatus.Failed, TunnelStage.Idle, failure = message,
            statusLabel = if (_killSwitch.value == true) "Интернет заблокирован · Kill Switch" else null)
    }
    /**
     * Any failure to encode, exchange or decode yields null, which callers treat as an unconfirmed
     * reply.
     */
    private fun call(request: ServiceRequest): ServiceResponse? = runCatching {
        val line = json.encodeToString(request)
        // Per-command reply timeout in milliseconds.
        val timeout = if (request.cmd == "start") 190_000L
        else if (request.cmd == "stop") 20_000L
        else 10_000L
        line.let { text ->
            val reply = try { ServicePipe.exchange(text, timeout) }
            catch (_: ServicePipe.Unavailable) { return@let callThroughRelay(request) }
            json.decodeFromString<ServiceResponse>(reply)
        }
    }.getOrNull()

    // Fallback when the service pipe is unavailable: the request is passed to the
    // installed service executable through its argv and stdin/stdout.
    private fun callThroughRelay(request: ServiceRequest): ServiceResponse? = runCatching {
        // Locates the application executable from the jpackage property, otherwise from the
        // current process command. The service is expected beside it.
        val appDirectory = System.getProperty("jpackage.app-path")?.let(::File)
            ?: ProcessHandle.current().info().command().orElse(null)?.let(::File)
        // Use the service executable installed next to the running application.
        val relay = appDirectory?.parentFile?.resolve("service/sybetec-service.exe")
            ?.takeIf { it.isFile }
            ?: error("Модуль управления службой не установлен")
        // The child's stderr is discarded, and only stdout is parsed.
        val process = ProcessBuilder(relay.absolutePath, "request")
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
        try {
            // Closing stdin after writing marks the end of the request for the child.
            process.outputStream.use { it.write(json.encodeToString(request).encodeToByteArray()) }
            val timeoutSeconds = when {
                request.cmd == "start" -> 190L
                request.cmd == "stop" -> 20L
                else -> 10L
            }
            // Stdout is read on a separate thread so a child that never closes it
            // cannot block the wait below.
            val output = ByteArrayOutputStream()
            val reader = Thread {
                runCatching {
                    process.inputStream.use { stream ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                        while (true) {
                            val read = stream.read(buffer)
                            if (read < 0) break
                            // Output is capped at MAX_RESPONSE_BYTES. Going over throws inside
                            // runCatching and ends the reader, leaving only partial output.
                            if (output.size() + read > MAX_RESPONSE_BYTES)
                                error("Ответ службы слишком большой")
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
            // A child that has not exited within the command's timeout counts as no reply.
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS))
                error("Служба не ответила")
            // The reader gets up to 1 s to drain the rest of stdout. A reader still alive or a
            // nonzero exit code also counts as no reply.
            reader.join(1_000)
            if (reader.isAlive || process.exitValue() != 0)
                error("Служба не ответила")
            json.decodeFromString<ServiceResponse>(output.toString(Charsets.UTF_8))
        } finally {
            // Kills the child on every path, including timeouts and decode failures.
            if (process.isAlive) process.destroyForcibly()
        }
    }.getOrNull()

    private companion object {
        const val POLL_MS = 1_500L
        // 128 × 1024 = 131072 bytes.
        const val MAX_RESPONSE_BYTES = 128 * 1024
    }
}
