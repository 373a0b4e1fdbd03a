/*
 * Runs the panel server script as a separate Java process on a free loopback port, over a copy of
 * its data in a temporary directory. It collects the process's output into log line by line. The
 * constructor blocks until the process prints its truststore line, or gives up, and turns that
 * truststore into an SSLContext for clients. requests and awaitRequests read the logged request
 * lines instead of asking the server. close stops the process and deletes the directory.
 */
package ru.sybetec.vpn.desktop.jobs

import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

/** stubs/panel/PanelServer.java on a free port over a copy of its data, nodes moved from 8443 to that port; stdout in [log]. */
class PanelStandIn : AutoCloseable {
    /**
     * Binding to port 0 gets a free port from the OS; the socket is closed right away so the
     * server process can bind the same number.
     */
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val base = "https://127.0.0.1:$port"
    val log = CopyOnWriteArrayList<String>()
    private val dir: Path = Files.createTempDirectory("panel-stand-in")
    val data: Path = Files.createDirectory(dir.resolve("data"))
    private val process: Process
    val sslContext: SSLContext

    init {
        val stubs = ru.sybetec.vpn.desktop.stubs.resolve("panel")
        // The data files are copied so the rewrite below never changes the originals.
        Files.list(stubs.resolve("data")).use { files -> files.forEach { Files.copy(it, data.resolve(it.fileName)) } }
        val sub = data.resolve("sub")
        // Node lines in the copied sub file are pointed at the free port, so their servers answer
        // latency checks.
        Files.writeString(sub, Files.readString(sub).replace("localhost:8443", "localhost:$port"))
        val java = Paths.get(System.getProperty("java.home"), "bin", "java").toString()
        // The java launcher runs the .java source directly; it receives the data dir, the port and
        // an output dir, with stderr merged into stdout.
        process = ProcessBuilder(java, stubs.resolve("PanelServer.java").toString(), "$data", "$port", "${dir.resolve("out")}")
            .redirectErrorStream(true).start()
        // A daemon thread, so reading output never keeps the JVM alive after the tests.
        thread(isDaemon = true, name = "panel-stand-in-log") {
            process.inputStream.bufferedReader().useLines { lines -> lines.forEach { log += it } }
        }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(120)
        // Polls every 50 ms until the truststore line appears, the process exits or 120 s pass.
        while (log.none { it.startsWith("truststore: ") } && process.isAlive && System.nanoTime() < deadline) Thread.sleep(50)
        // If there is no line, the process is stopped and the error carries the full log to
        // explain why.
        val ready = log.firstOrNull { it.startsWith("truststore: ") } ?: close().let { error("panel stand-in did not start: $log") }
        // The keystore path is the text between the prefix and " password ".
        val trust = KeyStore.getInstance(File(ready.removePrefix("truststore: ").substringBefore(" password ")), "changeit".toCharArray())
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
        // Only trust managers are given; the client presents no certificate of its own.
        sslContext = SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
    }

    /** Logged requests for [path]: "GET /sub -> 200 | x-hwid=… | User-Agent=… | …". */
    fun requests(path: String) = log.filter { it.startsWith("GET $path ") }

    /** Waits until [path] was asked for [count] times (the line is printed before the answer). */
    suspend fun awaitRequests(path: String, count: Int): List<String> =
        withTimeoutOrNull(10_000) {
            // Polls every 20 ms; after 10 s it errors with the log so the failing test shows what
            // arrived.
            while (requests(path).size < count) delay(20)
            requests(path)
        } ?: error("expected $count requests for $path, log: $log")

    override fun close() {
        process.destroy()
        // A polite stop first; after 10 s the process is killed.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
        dir.toFile().deleteRecursively()
    }
}
