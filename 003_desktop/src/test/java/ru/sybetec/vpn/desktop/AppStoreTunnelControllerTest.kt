/*
 * Drives AppStoreTunnelController against a scripted session and a test scheduler, moving the
 * status poll forward by hand. Each step sets the session's status code, report, drop reason or
 * blocking flag, runs one poll tick and checks the snapshot the controller publishes.
 */
package ru.sybetec.vpn.desktop

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestCoroutineScheduler
import ru.sybetec.vpn.core.config.AppleStartupReport
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.ui.platform.TrafficCounters
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus

class AppStoreTunnelControllerTest {
    /**
     * The extension played by the test, for the states and failures the stand-in of stubs/mac never
     * gives; status codes follow the system VPN connection (1 down … 5 disconnecting).
     */
    private class FakeSession : AppStoreTunnelSession {
        override val available = true
        @Volatile var status = 1
        /**
         * Records the last configuration JSON passed in; hasConfiguration follows it.
         */
        var installed: String? = null
        var installResult = Result.success(Unit)
        var report: AppleStartupReport? = null
        var dropReason: String? = null
        var blocking = false
        override fun install(providerJson: String?) = installResult.also { installed = providerJson }
        override fun hasConfiguration() = installed != null
        /**
         * Starting jumps straight to status 2, so connect's wait for 2–4 ends on its first check.
         */
        override fun start() = Result.success(Unit).also { status = 2 }
        override fun stop() { status = 1 }
        override fun status() = status
        override fun startupReport() = report
        override fun lastDisconnectError() = dropReason
        override fun connectedSinceMillis(): Long? = null
        /**
         * The counts are fixed at 10 sent and 20 received, which the controller returns as
         * TrafficCounters(20, 10).
         */
        override fun bytes(sent: Boolean): Long = if (sent) 10 else 20
        override fun killSwitchBlocking() = blocking
    }

    private val session = FakeSession()
    private val scheduler = TestCoroutineScheduler()
    /**
     * The poll loop runs on this dispatcher, so it only advances when the scheduler is moved
     * forward.
     */
    private val scope = CoroutineScope(SupervisorJob() + StandardTestDispatcher(scheduler))
    private val controller = AppStoreTunnelController(session, scope)
    private val node = ProxyNode.Vless(name = "NL", server = "203.0.113.10", port = 443, uuid = "11111111-2222-3333-4444-555555555555")
    private val policy = RoutingPolicy.russianDirectDefaults

    /** Runs the controller's status poll once. */
    private fun poll(status: Int = session.status) {
        session.status = status
        // Advancing one second reaches the next wake-up of the one-second poll loop, and
        // runCurrent runs the tasks due at exactly that time.
        scheduler.advanceTimeBy(1_000)
        scheduler.runCurrent()
    }

    private val snapshot get() = controller.snapshot.value

    /**
     * Cancelling the scope ends the endless poll loop after each test.
     */
    @AfterTest
    fun stopPolling() = scope.cancel()

    @Test
    fun `the startup report and the passing states show while connecting`() = runBlocking {
        // connect runs on real IO threads rather than the test scheduler, and it returns once
        // start has set the status to 2.
        controller.connect(node, policy)
        session.report = AppleStartupReport(stage = "Geo", detail = "Загрузка гео-списков", downloadedBytes = 50, totalBytes = 100)
        poll()
        assertEquals(TunnelStage.Geo, snapshot.stage)
        assertEquals("Загрузка гео-списков", snapshot.connectionDetail)
        // The download progress is 50 of 100 bytes, which gives 0.5.
        assertEquals(0.5f, snapshot.downloadProgress)
        session.report = null

        poll(3)
        assertEquals(TrafficCounters(20, 10), controller.trafficCounters())
        poll(4)
        // With the report gone, status 4 (reasserting) maps back to Connecting at the Core stage.
        assertEquals(TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Core), snapshot)
        poll(5)
        // Status 5 keeps the previous snapshot, and the counters are null because the snapshot is
        // not Connected.
        assertEquals(TunnelSnapshot(TunnelStatus.Connecting, TunnelStage.Core), snapshot)
        assertNull(controller.trafficCounters())
    }

    @Test
    fun `a failed install and an unrequested drop show their reasons`() = runBlocking {
        session.installResult = Result.failure(IllegalStateException("Профиль VPN не сохранён"))
        controller.connect(node, policy)
        // The install failure goes through fail, so the stage is Idle; start was never called, so
        // the status stays 1.
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, TunnelStage.Idle, failure = "Профиль VPN не сохранён"), snapshot)
        assertEquals(1, session.status)

        session.installResult = Result.success(Unit)
        controller.connect(node, policy)
        poll(3)
        session.dropReason = "Сервер недоступен"
        // Stop was never requested, so falling from Connected to 1 shows the drop reason as a
        // failure.
        poll(1)
        assertEquals(TunnelSnapshot(TunnelStatus.Failed, failure = "Сервер недоступен"), snapshot)
        session.dropReason = null
        // With the reason gone and the status still 1, the failure stays until the tunnel comes up
        // again.
        poll()
        assertEquals(TunnelStatus.Failed, snapshot.status)

        poll(3)
        poll(1)
        // After a reconnect, a drop with no reason gives the default snapshot.
        assertEquals(TunnelSnapshot(), snapshot)
        session.blocking = true
        poll()
        // Once the tunnel is down, the blocking flag replaces the default snapshot with the kill
        // switch status label.
        assertEquals(TunnelSnapshot(statusLabel = "Интернет заблокирован · Kill Switch"), snapshot)
    }
}
