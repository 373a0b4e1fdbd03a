/*
 * Checks that probeTcp times a connect over loopback and tells a refused port apart from a host
 * that does not resolve.
 */
package ru.sybetec.vpn.desktop

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.sybetec.vpn.ui.latency.TcpProbeResult

class DesktopPlatformTest {
    private val platform = DesktopPlatform(appVersion = "1.0.0")
    private val loopback = InetAddress.getByName("127.0.0.1")

    @Test
    fun `probeTcp times a local connect and tells refusal from a failed lookup`() = runBlocking {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // probe.
        ServerSocket(0, 1, loopback).use { server ->
            val acceptor = thread { runCatching { server.accept().close() } }
            // The acceptor wraps accept in runCatching because accept throws if the server closes
            // before any connection arrives.
            val answered = platform.probeTcp("127.0.0.1", server.localPort, 2_000)
            assertIs<TcpProbeResult.Success>(answered)
            assertTrue(answered.millis in 0..2_000)
            acceptor.join(2_000)
        }

        // Opening and then closing a socket yields a port that nothing listens on straight
        // afterwards, so a connect to it is refused.
        val closedPort = ServerSocket(0, 1, loopback).use { it.localPort }
        // The plain socket probe reports a refused connection as a generic connect failure.
        assertEquals(TcpProbeResult.Failure.Connection, platform.probeTcp("127.0.0.1", closedPort, 2_000))
        // The .invalid top-level domain is reserved and never resolves, so the lookup itself
        // fails.
        assertEquals(TcpProbeResult.Failure.Dns, platform.probeTcp("no-such-host.invalid", 443, 2_000))
    }
}
