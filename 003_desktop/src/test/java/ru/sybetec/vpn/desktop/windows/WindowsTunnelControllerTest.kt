/*
 * Drives WindowsTunnelController against a service executable copied from stubs into dir/service,
 * which the controller finds through the jpackage.app-path property. That executable logs each
 * request as a JSON line in requests.jsonl and writes the config it runs to running-config.json.
 * It reads behaviour.json to refuse, stay silent on named commands or report another protocol
 * version. Tests read these files back to compare what was sent with the config writers' output,
 * then check the controller's snapshot, diagnostics and kill-switch flows. Each test runs the
 * controller's polling in its own IO scope, which is cancelled afterwards before the property is
 * cleared.
 */
package ru.sybetec.vpn.desktop.windows

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.desktop.stubs
import ru.sybetec.vpn.core.config.SingBoxConfigWriter
import ru.sybetec.vpn.core.config.TrustTunnelConfigWriter
import ru.sybetec.vpn.core.config.TrustTunnelRequest
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.TrustTunnelEndpoint
import ru.sybetec.vpn.desktop.WindowsTunnelController
import ru.sybetec.vpn.ui.platform.TrafficCounters
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus

/**
 * Drives the controller through its relay: the pipe does not exist here, so every request goes to
 * `service/sybetec-service.exe request` beside `jpackage.app-path`, played by stubs/windows.
 */
class WindowsTunnelControllerTest {
    @TempDir
    lateinit var dir: Path

    /**
     * SupervisorJob keeps one failed child from cancelling the controller's other coroutines;
     * stopPolling cancels it all.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val service get() = dir.resolve("service").toFile()
    private val vless = ProxyNode.Vless(name = "NL", server = "203.0.113.10", port = 443, uuid = "11111111-2222-3333-4444-555555555555")
    private val russia = RoutingPolicy.russianDirectDefaults
    /**
     * When the service owns the geo files, both rule sets are expected to point to
     * "service-owned".
     */
    private val owned = mapOf("geosite-category-ru" to "service-owned", "geoip-ru" to "service-owned")
    /**
     * The snapshot the service reports for a tunnel that is running but has seen no incoming
     * traffic.
     */
    private val running = TunnelSnapshot(TunnelStatus.Connected, TunnelStage.Idle, statusLabel = "Туннель запущен — входящий трафик пока не получен")
    /**
     * Shown both for a protocol version mismatch and for a missing service executable.
     */
    private val outdated = "Модуль службы устарел или недоступен. Переустановите последнюю версию SYBETEC APP."

    @BeforeTest
    fun installRelay() {
        val standIn = stubs.resolve("windows/sybetec-service.exe")
        // Marked executable so the copy can run on POSIX hosts too.
        Files.copy(standIn, Files.createDirectories(dir.resolve("service")).resolve("sybetec-service.exe")).toFile().setExecutable(true)
        // The controller looks for service/ beside this path, which puts it inside the temp
        // directory.
        System.setProperty("jpackage.app-path", dir.resolve("SYBETEC APP.exe").toString())
    }

    @AfterTest
    fun stopPolling() {
        // Waits for polling to stop so no request runs against the next test's directory.
        runBlocking { scope.coroutineContext[Job]!!.cancelAndJoin() }
        System.clearProperty("jpackage.app-path")
    }

    /**
     * Changes how the service answers the requests that follow.
     */
    private fun behaviour(json: String) = File(service, "behaviour.json").writeText(json)

    private fun requests(cmd: String): List<JsonObject> = File(service, "requests.jsonl").readLines()
        .map { Json.parseToJsonElement(it).jsonObject }.filter { it.text("cmd") == cmd }

    private fun JsonObject.text(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Waits up to 10 s for the flow to equal expected.
     */
    private suspend fun <T> StateFlow<T>.await(expected: T) = withTimeout(10_000) { first { it == expected } }

    @Test
    fun `connect sends the written configs, follows the service and disconnects`() = runBlocking {
        val controller = WindowsTunnelController(scope)
        controller.useGeoSources("https://geo.example/geoip.db", "https://geo.example/geosite.db")
        controller.connect(vless, russia)

        val start = requests("start").single()
        // The main config uses the service-owned rule sets; configWithoutGeo is the same policy
        // with its geo lists removed.
        assertEquals(SingBoxConfigWriter.build(vless, russia, systemTunnel = true, ruleSetPaths = owned), start.text("config"))
        assertEquals(SingBoxConfigWriter.build(vless, russia.withoutGeoLists(), systemTunnel = true), start.text("configWithoutGeo"))
        // The geo URLs given to useGeoSources travel with the start request, along with the
        // backend and mode.
        assertEquals(listOf("https://geo.example/geoip.db", "https://geo.example/geosite.db", "singbox", "tun"),
            listOf("geoipUrl", "geositeUrl", "backend", "mode").map { start.text(it) })
        // The service ran the full config, not the fallback.
        assertEquals(start.text("config"), File(service, "running-config.json").readText())
        assertEquals(running, controller.snapshot.value)
        assertEquals(listOf("stand-in: tunnel started (singbox)"), controller.diagnostics.value.map { it.message })
        assertEquals("sing-box stand-in 0.0.0 (moves no packets)", controller.coreVersion())
        assertEquals(TrafficCounters(0, 0), controller.trafficCounters())
        assertNotNull(controller.connectedSinceMillis())

        // disconnect returns before the service confirms, so the test waits for the idle snapshot.
        controller.disconnect()
        controller.snapshot.await(TunnelSnapshot())
        // The cancel uses the same startId as the start.
        assertEquals(start.text("startId"), requests("cancelStart").single().text("startId"))
        assertEquals("stand-in: tunnel stopped", controller.diagnostics.value.last().message)
        // Counters are null once no tunnel is running.
        assertNull(controller.trafficCounters())
    }

    @Test
    fun `the degraded config goes only when it differs and runs without geo sources`() = runBlocking {
        val controller = WindowsTunnelController(scope)
        controller.connect(vless, RoutingPolicy())
        // Without geo lists the fallback config would be identical, so it is left out.
        assertNull(requests("start").single()["configWithoutGeo"])

        controller.connect(vless, russia)
        // The service ran the fallback config and logged that geo lists were missing.
        assertEquals(SingBoxConfigWriter.build(vless, russia.withoutGeoLists(), systemTunnel = true), File(service, "running-config.json").readText())
        assertTrue("stand-in: geo lists unavailable, started without them" in controller.diagnostics.value.map { it.message })
        assertEquals(running, controller.snapshot.value)
    }

    @Test
    fun `a TrustTunnel node sends only the routes and its request`() = runBlocking {
        val node = ProxyNode.TrustTunnel("TT", endpoint = TrustTunnelEndpoint("vpn.example", listOf("203.0.113.20:443"), "user", "secret"))
        val controller = WindowsTunnelController(scope)
        controller.useGeoSources("https://geo.example/geoip.db", "https://geo.example/geosite.db")
        controller.connect(node, russia)

        val start = requests("start").single()
        // For a TrustTunnel node the config holds only the route part; the node itself goes in a
        // separate trust request.
        assertEquals(SingBoxConfigWriter.routes(russia, owned), start.text("config"))
        assertEquals(SingBoxConfigWriter.routes(russia.withoutGeoLists()), start.text("configWithoutGeo"))
        val trust = Json.decodeFromJsonElement<TrustTunnelRequest>(start["trust"]!!)
        assertEquals(TrustTunnelConfigWriter.request(node, russia), trust)
        // Only the policy's remote DNS URL is used as an upstream.
        assertEquals(listOf(russia.remoteDnsUrl), trust.dnsUpstreams)
        assertEquals(running, controller.snapshot.value)
        assertEquals("stand-in: tunnel started (trusttunnel)", controller.diagnostics.value.last().message)
    }

    @Test
    fun `status polling follows a tunnel started or stopped elsewhere`() = runBlocking<Unit> {
        val first = WindowsTunnelController(scope)
        first.connect(vless, RoutingPolicy())

        val second = WindowsTunnelController(scope)
        // A controller that never connected learns of the tunnel by polling and copies its
        // diagnostics.
        second.snapshot.await(running)
        assertEquals(first.diagnostics.value, second.diagnostics.value)
        // connectOnLaunch sends no second start while a tunnel is already running.
        assertFalse(second.connectOnLaunch(vless, RoutingPolicy()))
        assertEquals(1, requests("start").size)

        // Once it has seen the tunnel running, the second one polls every 1.5 s.
        first.disconnectAndWait()
        second.snapshot.await(TunnelSnapshot())
    }

    @Test
    fun `kill switch state comes from the service`() = runBlocking {
        val controller = WindowsTunnelController(scope)
        // The flag and the blocked-internet label come from the service's answer, even while no
        // tunnel is running.
        controller.setSystemKillSwitch(true)
        assertTrue(controller.systemKillSwitch.value)
        assertEquals(TunnelSnapshot(statusLabel = "Интернет заблокирован · Kill Switch"), controller.snapshot.value)

        behaviour("""{"refuse": "config rejected"}""")
        controller.connect(vless, RoutingPolicy())
        // A refused connect keeps the kill-switch label beside the failure.
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, failure = "config rejected", statusLabel = "Интернет заблокирован · Kill Switch"), controller.snapshot.value)

        behaviour("""{"silent": ["killSwitch"]}""")
        // When the service is silent the call throws and the flag keeps its last value.
        val refused = assertFailsWith<IllegalStateException> { controller.setSystemKillSwitch(false) }
        assertEquals("Служба не подтвердила состояние Kill Switch", refused.message)
        assertTrue(controller.systemKillSwitch.value)
    }

    @Test
    fun `an old, refusing or silent service fails the connect`() = runBlocking {
        val controller = WindowsTunnelController(scope)
        behaviour("""{"protocolVersion": 2}""")
        controller.connect(vless, RoutingPolicy())
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, failure = outdated), controller.snapshot.value)
        // An old service is detected before any start is sent.
        assertEquals(emptyList(), requests("start"))

        behaviour("""{"refuse": "config rejected"}""")
        controller.connect(vless, RoutingPolicy())
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, failure = "config rejected"), controller.snapshot.value)

        behaviour("""{"silent": ["start"]}""")
        controller.connect(vless, RoutingPolicy())
        // When a start goes unconfirmed, the start is cancelled under its startId and one stop is
        // sent.
        assertEquals("Служба не подтвердила запуск VPN. Переустановите последнюю версию приложения.", controller.snapshot.value.failure)
        assertEquals(requests("start").last().text("startId"), requests("cancelStart").last().text("startId"))
        assertEquals(1, requests("stop").size)

        behaviour("""{"silent": ["stop"]}""")
        // disconnectAndWait throws when the stop is not confirmed; disconnect reports the same as
        // a Failed snapshot instead.
        val unconfirmed = assertFailsWith<IllegalStateException> { controller.disconnectAndWait() }
        assertEquals("Служба не подтвердила остановку VPN", unconfirmed.message)
        controller.disconnect()
        controller.snapshot.await(TunnelSnapshot(TunnelStatus.Failed, failure = "Не удалось подтвердить остановку VPN — проверьте службу SYBETEC APP"))

        // With the executable gone, connect fails with the same outdated-service message.
        Files.delete(dir.resolve("service/sybetec-service.exe"))
        controller.connect(vless, RoutingPolicy())
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, failure = outdated), controller.snapshot.value)
    }
}
