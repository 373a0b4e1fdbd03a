/*
 * Builds the macOS test host: a temporary app bundle made by stubs/mac/make-bundle.sh, a helper
 * daemon on a fixed Unix socket (left out for the App Store layout) and an HTTPS panel on a free
 * loopback port. All of them share one state directory named by SYBETEC_HOST_STATE. BundleTest
 * creates one MacHost per test class. When a test calls inBundle in the test JVM, the calling
 * method is read off the stack, and MacHost.run starts it again in a child JVM of the bundle's
 * runtime through InBundle.main. In that child the PANEL property is set, so inBundle runs the
 * body itself, on Dispatchers.Main, with an App that joins the view model as the program does.
 * Results come back only as the child's exit code and log.
 */
package ru.sybetec.vpn.desktop.host

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.window.ApplicationScope
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.prefs.Preferences
import kotlin.system.exitProcess
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okio.FileSystem
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.TestInstance
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.desktop.stubs
import ru.sybetec.vpn.core.config.XrayConfigWriter
import ru.sybetec.vpn.core.subscription.DeviceIdentity
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.desktop.AcceptPrivacyRef
import ru.sybetec.vpn.desktop.AddSubscriptionWithCallbackRef
import ru.sybetec.vpn.desktop.AppBundle
import ru.sybetec.vpn.desktop.AppStoreTunnelController
import ru.sybetec.vpn.desktop.DesktopPlatform
import ru.sybetec.vpn.desktop.MacTunnelController
import ru.sybetec.vpn.desktop.PrivilegedHelper
import ru.sybetec.vpn.desktop.QuitAction
import ru.sybetec.vpn.desktop.startup.DesktopStartup
import ru.sybetec.vpn.desktop.startup.MacLoginItems
import ru.sybetec.vpn.desktop.storage.CatalogFileSettings
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.state.HelperStateUi

/**
 * The fixed socket path the program's helper side connects to; it lives under /var/run, which is
 * why the non-App-Store tests need root.
 */
private const val SOCKET = "/var/run/ru.sybetec.vpn.helper.sock"
/**
 * Set only on the child JVM's command line, so its presence tells inBundle which side it runs on;
 * its value is the panel's base URL.
 */
internal const val PANEL = "sybetec.host.panel"

/**
 * The stand-ins of stubs/ for one test class: the bundle (mac/make-bundle.sh), the helper daemon
 * (mac/HelperDaemon.java) on the program's socket and the panel (panel/PanelServer.java) whose
 * routing profile takes its geo files from itself. [run] repeats a test method in a JVM of the
 * bundle's runtime, so AppBundle, HelperBridge, MacLoginItems and TunnelBridge find the bundle above
 * java.home. With [appStore] the bundle has the App Store layout and no helper daemon runs.
 */
class MacHost(private val appStore: Boolean = false) : AutoCloseable {
    private val dir = Files.createTempDirectory("sybetec-mac-host")
    /**
     * Passed to the daemon, the panel and every child JVM, so flag files written by one are seen
     * by the others.
     */
    private val state = dir.resolve("state")
    /**
     * The runtime inside the bundle that make-bundle.sh lays out; the daemons and the child JVMs
     * all run on it.
     */
    private val java = dir.resolve("SYBETEC VPN.app/Contents/runtime/bin/java").toString()
    private val panelData = dir.resolve("panel/data")
    /**
     * Binding port 0 on loopback lets the system pick a free port, which is then closed and handed
     * to the panel.
     */
    private val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    private val processes = mutableListOf<Process>()
    /**
     * Counts the runs so each rerun gets its own run-N folder.
     */
    private var runs = 0

    init {
        if (!appStore) {
            // An assumption, so without root the tests are skipped instead of failing.
            assumeTrue(Files.isWritable(Path.of("/var/run")), "the helper socket needs a writable /var/run (root)")
            // A socket file that refuses connections is allowed, but one that accepts means a live
            // daemon would answer in place of this host's.
            check(!Files.exists(Path.of(SOCKET)) || runCatching { SocketChannel.open(UnixDomainSocketAddress.of(SOCKET)).close() }.isFailure) {
                "a helper daemon already listens on $SOCKET (stubs/run.sh?); stop it (stubs/stop.sh) before these tests"
            }
        }
        // If any setup step throws, this object is never assigned to BundleTest.host, so @AfterAll
        // could not close it; close here stops what already started and deletes the folder.
        try {
            // The second argument selects the App Store layout or the default one. JAVA_HOME
            // points the script at the test JVM's runtime.
            val make = ProcessBuilder("sh", "${stubs.resolve("mac/make-bundle.sh")}", "$dir", if (appStore) "app-store" else "").redirectErrorStream(true)
                .apply { environment()["JAVA_HOME"] = System.getProperty("java.home") }.start()
            // The output is read to the end before waitFor, so a full pipe cannot stall the
            // script.
            val made = make.inputStream.bufferedReader().readText()
            check(make.waitFor(120, TimeUnit.SECONDS) && make.exitValue() == 0) { "make-bundle.sh failed: $made" }
            // Blocks until the daemon's log shows it listening on the socket.
            if (!appStore) start("helper", "listening on ", "${stubs.resolve("mac/HelperDaemon.java")}", SOCKET)
            // The panel works on a copy, so the edits below never touch the repository.
            stubs.resolve("panel/data").toFile().copyRecursively(panelData.toFile())
            // The example's geo links name port 8443; here they point at this panel, and "bad" at a missing file.
            val headers = panelData.resolve("sub.headers")
            // `single` fails unless sub.headers has exactly one routing: line.
            val routing = Files.readAllLines(headers).single { it.startsWith("routing:") }
            fun profile(geo: String) = routing.substringBeforeLast('/') + "/" + Base64.getEncoder().encodeToString(
                String(Base64.getDecoder().decode(routing.substringAfterLast('/'))).replace("https://127.0.0.1:8443/", geo).toByteArray(),
            )
            Files.writeString(headers, Files.readString(headers).replace(routing, profile("https://127.0.0.1:$port/")))
            // A second subscription named "bad" with one trojan node called "Bad geo", whose
            // routing profile points its geo links at missing files.
            Files.writeString(panelData.resolve("bad"), "trojan://bad@localhost:8443?security=tls&sni=localhost&type=tcp#Bad%20geo\n")
            Files.writeString(panelData.resolve("bad.headers"), profile("https://127.0.0.1:$port/missing-") + "\n")
            // The panel serves panelData on the chosen port and writes its truststore under
            // panel/out, which the child JVMs trust; its log line about the truststore marks it
            // ready.
            start("panel", "truststore: ", "${stubs.resolve("panel/PanelServer.java")}", "$panelData", "$port", "${dir.resolve("panel/out")}")
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    /** Starts a stand-in with the bundle's java and waits for [ready] in its log. */
    private fun start(name: String, ready: String, vararg args: String) {
        // Each process writes its combined output to <name>.log in the host folder; failure
        // messages quote it.
        val log = dir.resolve("$name.log").toFile()
        val process = ProcessBuilder(java, *args).redirectErrorStream(true).redirectOutput(log)
            .apply { environment()["SYBETEC_HOST_STATE"] = "$state" }.start().also { processes += it }
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(90)
        // Polls every 50 ms for the ready text; the check fails early if the process died, or
        // after 90 seconds.
        while (!(log.isFile && ready in log.readText())) {
            check(process.isAlive && System.nanoTime() < deadline) { "$name stand-in did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
    }

    /** Runs [method] of [test] again in a JVM of the bundle's runtime with a new user.home; fails with its output. */
    fun run(test: String, method: String) {
        // The pre-increment gives run-1, run-2 and so on, so each rerun starts with an empty home
        // and therefore an empty data directory.
        val home = Files.createDirectories(dir.resolve("run-${++runs}/home"))
        val log = home.resolveSibling("output.log").toFile()
        // The child uses the test JVM's class path, runs headless, finds the panel through PANEL
        // and trusts the panel's certificate through the truststore.
        val child = ProcessBuilder(
            java, "-Djava.awt.headless=true", "-Duser.home=$home", "-D$PANEL=https://127.0.0.1:$port",
            "-Djavax.net.ssl.trustStore=${dir.resolve("panel/out/truststore")}", "-Djavax.net.ssl.trustStorePassword=changeit",
            "-cp", System.getProperty("java.class.path"), InBundle::class.java.name, test, method,
        ).redirectErrorStream(true).redirectOutput(log).apply { environment()["SYBETEC_HOST_STATE"] = "$state" }.start()
        // After 180 seconds the child is killed and awaited, and the expression yields false, so a
        // hung run fails instead of blocking.
        val ended = child.waitFor(180, TimeUnit.SECONDS) || child.destroyForcibly().waitFor().let { false }
        // The helper log is attached only when it exists, which it does not for the App Store
        // layout.
        assertTrue(ended && child.exitValue() == 0, "in the bundle JVM: ${log.readText()}\nhelper daemon: ${dir.resolve("helper.log").toFile().takeIf { it.isFile }?.readText()}")
    }

    override fun close() {
        // The daemon stops its engine and removes its socket on SIGTERM.
        processes.reversed().forEach { process ->
            val children = process.descendants().toList()
            // destroy sends SIGTERM on Unix, giving the daemon its chance to clean up before a
            // forced kill after 15 seconds.
            process.destroy()
            if (!process.waitFor(15, TimeUnit.SECONDS)) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
            children.forEach { it.destroyForcibly() }
        }
        // Deletes the bundle, the logs and every run's home.
        dir.toFile().deleteRecursively()
    }
}

/**
 * A test class whose bodies run in the bundle's JVM of its own [MacHost]: [inBundle] starts the
 * calling test there again, where it runs the body on the Swing thread, where the program's Compose
 * calls the view model.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class BundleTest(private val appStore: Boolean = false) {
    private var host: MacHost? = null

    @BeforeAll
    fun startHost() { host = MacHost(appStore) }

    @AfterAll
    fun stopHost() { host?.close() }

    protected fun inBundle(body: suspend App.() -> Unit) {
        // In the child JVM the body runs on Dispatchers.Main. Its 150-second limit is below the
        // parent's 180, so a stuck body fails with a timeout trace in the log instead of being
        // killed.
        if (System.getProperty(PANEL) != null) return runBlocking(Dispatchers.Main) { withTimeout(150_000) { App().body() } }
        // skip(1) drops inBundle's own frame and leaves its direct caller. The test method must
        // therefore call inBundle itself, as the expression-bodied tests do.
        val test = StackWalker.getInstance().walk { it.skip(1).findFirst().get() }
        host!!.run(test.className, test.methodName)
    }
}

/** Main of the bundle JVM: runs the test method args[1] of class args[0], whose body then runs here. */
object InBundle {
    @JvmStatic
    fun main(args: Array<String>) {
        // Only the no-arg constructor runs here, so @BeforeAll does not run and the child never
        // builds a MacHost of its own.
        val test = Class.forName(args[0])
        // exitProcess ends the JVM even while UI or HTTP client threads are still alive, and hands
        // the parent 0 or 1.
        exitProcess(
            try {
                test.getMethod(args[1]).invoke(test.getDeclaredConstructor().newInstance())
                0
            } catch (e: InvocationTargetException) {
                // Prints the body's own failure, not the reflection wrapper, into the log the
                // parent shows.
                e.targetException.printStackTrace()
                1
            },
        )
    }
}

/** The program's parts joined as Main.kt joins them, in the bundle JVM; its data under this user.home. */
class App {
    /**
     * Set by MacHost.run, so flags here are the same files the daemon and the panel see.
     */
    val state = File(System.getenv("SYBETEC_HOST_STATE"))
    val panel: String = System.getProperty(PANEL)
    /**
     * The program's data directory under this run's home, so each run starts empty.
     */
    val dir = File(System.getProperty("user.home"), "Library/Application Support/SYBETEC VPN")
    val geo = File(dir, "geo")
    val helper = PrivilegedHelper(null)
    /**
     * Written by the daemon in the shared state; tunnel() reads it as the config the tunnel runs.
     */
    val lastTunnel = File(state, "last-tunnel.json")
    /** The panel's files: [MacHost.run] puts user.home at <host dir>/run-N/home. */
    val panelData = File(System.getProperty("user.home"), "../../panel/data")

    init {
        // As stubs/run.sh: the controller looks for the engine in the data directory.
        val engine = File(dir, "engine").apply { mkdirs() }
        // A new App in an existing home would fail here, because the link already exists.
        Files.createSymbolicLink(File(engine, "xray").toPath(), File(AppBundle.contents, "Resources/engine/xray").toPath())
        // A config left by an earlier run in the shared state must not count as this run's tunnel.
        lastTunnel.delete()
    }

    fun flag(name: String) = File(state, name)

    /** buildViewModel of Main.kt; the config goes to a folder of this run instead of /Library/Application Support. */
    fun model(): SybetecViewModel {
        // Each call builds a new model over the same stored data, so a second model() sees what
        // the first one saved, like a restart.
        val store = SubscriptionStore(
            CatalogFileSettings(PreferencesSettings(Preferences.userRoot().node("ru/sybetec/vpn")), File(dir, "storage/catalog.json").toPath()),
        )
        val client = HttpClient(Java) {
            install(HttpTimeout) { requestTimeoutMillis = 120_000; connectTimeoutMillis = 10_000; socketTimeoutMillis = 30_000 }
        }
        val fetcher = SubscriptionFetcher(client, DeviceIdentity(store.hwid(), "macOS", System.getProperty("os.version").orEmpty(), "Mac", "1.0.0"))
        // The bundle's layout decides between the App Store controller and the helper-based
        // controller with its engine, geo and privileged folders.
        val controller = if (AppBundle.isAppStoreBuild) AppStoreTunnelController()
        else MacTunnelController(File(dir, "engine"), geo, privilegedDirectory = File(dir, "privileged"))
        val geoAssets = GeoAssetStore(client = client, fileSystem = FileSystem.SYSTEM, directory = geo.absolutePath)
        // The clock lambda gives Unix time in whole seconds.
        return SybetecViewModel(store, fetcher, controller, DesktopPlatform(appVersion = "1.0.0"), geoAssets) { System.currentTimeMillis() / 1000 }
    }

    internal fun startup() = DesktopStartup(PreferencesSettings(Preferences.userRoot().node("ru/sybetec/vpn/startup")), MacLoginItems)

    /**
     * A model after the privacy notice and the add sheet with [path] of the panel, its geo files in place
     * unless the tunnel fetches them itself (App Store build).
     */
    suspend fun subscribed(path: String = "sub", vm: SybetecViewModel = model()): SybetecViewModel {
        // The privacy notice must be accepted before the add sheet is used.
        AcceptPrivacyRef(vm)()
        val added = CompletableDeferred<Boolean>()
        // The callback reports whether adding succeeded; on failure the assertion shows Home's
        // error text.
        AddSubscriptionWithCallbackRef(vm)("$panel/$path") { added.complete(it) }
        assertTrue(added.await(), vm.home.value.errorText)
        // Only the default subscription waits for its geo lists, and only when the controller does
        // not fetch them itself.
        if (path == "sub" && !vm.tunnel.fetchesGeoAssets) vm.routing.until { it.geoReady && !it.geoUpdating }
        return vm
    }

    /** Settings → install the helper. */
    suspend fun installed(vm: SybetecViewModel) = vm.apply {
        // Installs the helper from Settings and returns once the helper shows Ready and is no
        // longer busy.
        settingsActions.onInstallHelper()
        settings.until { it.helper == HelperStateUi.Ready && !it.helperBusy }
    }

    /** The routing policy the model hands the tunnel: geo rules once the lists are there or the tunnel fetches them. */
    fun policy(vm: SybetecViewModel) =
        vm.routingSelection.forCore(vm.routing.value.geoReady || vm.tunnel.fetchesGeoAssets).copy(dpiFragment = vm.store.dpiFragment)

    /** The config XrayConfigWriter writes for the selected node and the model's routing policy. */
    fun config(vm: SybetecViewModel) = XrayConfigWriter.build(
        node = vm.store.resolveSelectedNode()!!,
        policy = policy(vm),
        geoAssetDir = geo.absolutePath,
        systemTunnel = true,
    )

    /** Quits as the tray's "Выйти" does; gives what [tunnelUp] said as the application exited. */
    suspend fun quit(vm: SybetecViewModel, tunnelUp: () -> Boolean): Boolean {
        val exited = CompletableDeferred<Boolean>()
        // exitApplication is where the tray's quit ends, so the tunnel's state is sampled exactly
        // there.
        val application = object : ApplicationScope {
            override fun exitApplication() { exited.complete(tunnelUp()) }
        }
        val quitError = mutableStateOf<String?>(null)
        QuitAction(null, CoroutineScope(Dispatchers.Main), mutableStateOf(false), mutableStateOf(true), vm, application, quitError)()
        // Waits until the application exits, then requires that no quit error was shown.
        return exited.await().also { assertNull(quitError.value) }
    }

    fun tunnel(): String? = lastTunnel.takeIf { it.isFile }?.readText()

    /**
     * A StateFlow replays its current value, so this returns at once when the predicate already
     * holds; otherwise it fails after 60 seconds.
     */
    suspend fun <T> StateFlow<T>.until(predicate: (T) -> Boolean): T = withTimeout(60_000) { first(predicate) }

    suspend fun eventually(what: String, condition: () -> Boolean) {
        // The loop yields Unit on success, so only a timeout gives null and fails with [what].
        withTimeoutOrNull(60_000) { while (!condition()) delay(50) } ?: fail("not reached: $what")
    }
}
