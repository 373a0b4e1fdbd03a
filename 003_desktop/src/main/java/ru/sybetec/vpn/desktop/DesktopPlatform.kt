/*
 * Supplies the desktop platform services: opening https links, plain-text clipboard access and
 * timed TCP connects for latency. The OS is read once from os.name; with MacTcpLatency.canProbe()
 * it decides which probe runs and whether latency bypasses the tunnel. AppBundle's App Store check
 * turns on the update link and turns off the panel page.
 */
package ru.sybetec.vpn.desktop

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.sybetec.vpn.ui.latency.TcpProbeResult
import ru.sybetec.vpn.ui.platform.PlatformServices

/**
 * Desktop [PlatformServices]: opening links, clipboard, and the TCP latency probe.
 *
 * On macOS the probe goes through [MacTcpLatency] when it can; otherwise a plain socket connect
 * is timed.
 */
class DesktopPlatform(
    override val appVersion: String,
) : PlatformServices {
    private val macOs: Boolean = System.getProperty("os.name").startsWith("Mac", ignoreCase = true)

    private val windows: Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)

    override val appStoreUpdatesUrl: String?
        get() = if (AppBundle.isAppStoreBuild) "https://apps.apple.com/app/idAPP_STORE_ID?mt=12" else null

    override fun openUrl(url: String) {
        // Any other scheme is dropped silently, and browser failures are swallowed by runCatching.
        if (!url.startsWith("https://", ignoreCase = true)) return
        runCatching {
            if (Desktop.isDesktopSupported() &&
                Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)
            ) {
                Desktop.getDesktop().browse(URI(url))
            }
        }
    }

    override fun copyToClipboard(text: String) {
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .setContents(StringSelection(text), null)
        }
    }

    /**
     * Null when the clipboard holds no text or cannot be read.
     */
    override fun readClipboard(): String? =
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard
                .getData(DataFlavor.stringFlavor) as? String
        }.getOrNull()

    override val supportsLatency: Boolean
        get() = true

    /**
     * True on Windows, and on macOS only while MacTcpLatency can probe.
     */
    override val latencyBypassesTunnel: Boolean
        get() = windows || (macOs && MacTcpLatency.canProbe())

    override suspend fun probeTcp(host: String, port: Int, timeoutMs: Int): TcpProbeResult =
        withContext(Dispatchers.IO) {
            // Same condition as latencyBypassesTunnel, so the reported flag matches the probe
            // actually used.
            if (macOs && MacTcpLatency.canProbe()) {
                return@withContext MacTcpLatency.probe(host, port, timeoutMs)
            }
            try {
                // Resolve first so DNS failure is told apart from a connect failure.
                val addresses = InetAddress.getAllByName(host)
                // IPv4 is preferred, so a host resolving to an IPv6 and an IPv4 address is probed
                // over IPv4. first() cannot fail because getAllByName throws instead of returning
                // an empty array.
                val address = addresses.firstOrNull { it is Inet4Address } ?: addresses.first()
                Socket().use { socket ->
                    val started = System.nanoTime()
                    socket.connect(InetSocketAddress(address, port), timeoutMs)
                    // Whole milliseconds, truncated: 12_900_000 ns elapsed gives 12.
                    TcpProbeResult.Success((System.nanoTime() - started) / 1_000_000)
                }
            } catch (e: UnknownHostException) {
                TcpProbeResult.Failure.Dns
            } catch (e: SocketTimeoutException) {
                TcpProbeResult.Failure.Timeout
            } catch (e: IOException) {
                // UnknownHostException and SocketTimeoutException are both IOExceptions. They must
                // be caught above this branch, or they would be reported as connection failures.
                TcpProbeResult.Failure.Connection
            }
        }

    /** The App Store build doesn't open the panel page. */
    override val mayOpenPanelPage: Boolean
        get() = !AppBundle.isAppStoreBuild

    override var supportsPerApplicationRouting: Boolean = false
        private set

    override val supportsRouteInspector: Boolean = true
}
