/*
 * Test fixtures that build a SybetecViewModel over fakes with one fixed clock. FakeTunnel and
 * FakePlatform stand in for the host: they answer at once and record connect and disconnect calls,
 * clipboard text and probed hosts for tests to assert on. FlakySettings backs the
 * SubscriptionStore and can be made to throw on string writes. ViewModelHarness wires these to a
 * MockEngine client, whose replies come from the swappable response lambda and whose request URLs
 * land in requests. installMain must run before viewModel() so that Main-dispatched work runs on
 * the test dispatcher, and restoreMain undoes that and deletes the geo directory.
 */
package ru.sybetec.vpn.ui

import com.russhwolf.settings.PropertiesSettings
import com.russhwolf.settings.Settings
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.DeviceIdentity
import ru.sybetec.vpn.core.subscription.FetchedSubscription
import ru.sybetec.vpn.core.subscription.RemnawaveProfile
import ru.sybetec.vpn.core.subscription.ShareLinkParser
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.latency.TcpProbeResult
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStatus

/** Tunnel that settles at once and records what the view model asked of it. */
class FakeTunnel : TunnelController {
    /**
     * Starts as the default TunnelSnapshot(). connect sets Connected and disconnect restores the
     * default without ever suspending, so a test awaiting this flow sees the change at once.
     */
    override val snapshot = MutableStateFlow(TunnelSnapshot())
    /**
     * A copy-on-write list lets the view model's coroutines append to it while the test thread
     * reads it, with no locking.
     */
    val calls = CopyOnWriteArrayList<String>()

    override suspend fun connect(node: ProxyNode, policy: RoutingPolicy) {
        calls += "connect ${node.name}"
        snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
    }

    override fun disconnect() {
        calls += "disconnect"
        snapshot.value = TunnelSnapshot()
    }

    override fun coreVersion() = "core-test"
}

class FakePlatform : PlatformServices {
    override val appVersion = "1.0-test"
    /**
     * Mutable so that a test can turn latency support on.
     */
    override var supportsLatency = false
    var clipboard: String? = null
    val probed = CopyOnWriteArrayList<String>()

    override fun openUrl(url: String) {}
    override fun copyToClipboard(text: String) { clipboard = text }
    override fun readClipboard() = clipboard
    /**
     * Ignores port and timeout, records only the host, and answers Success(42) on every call.
     */
    override suspend fun probeTcp(host: String, port: Int, timeoutMs: Int): TcpProbeResult {
        probed += host
        return TcpProbeResult.Success(42)
    }
}

/** In-memory settings that can be told to refuse string writes, as a full disk would. */
class FlakySettings(private val inner: Settings = PropertiesSettings(Properties())) : Settings by inner {
    /**
     * Volatile so that a flag set from the test thread is seen by writes made on coroutine
     * threads.
     */
    @Volatile var failWrites = false

    /**
     * Only putString is guarded; every other put and all reads pass through the delegation to
     * inner. With failWrites set, check throws IllegalStateException("disk full") before inner is
     * touched, so nothing is stored.
     */
    override fun putString(key: String, value: String) {
        check(!failWrites) { "disk full" }
        inner.putString(key, value)
    }
}

/** Builds the view model the way Main.kt does, with the host boundary faked and HTTP mocked. */
abstract class ViewModelHarness {
    /**
     * One fixed instant drives both clocks. The view model gets it as is and GeoAssetStore gets it
     * times 1_000 (1_700_000_000_000), so time never moves within a test.
     */
    val now = 1_700_000_000L
    val settings = FlakySettings()
    /**
     * Shares settings, so setting failWrites makes this store's string writes throw too.
     */
    val store = SubscriptionStore(settings)
    val tunnel = FakeTunnel()
    val platform = FakePlatform()
    val requests = CopyOnWriteArrayList<String>()
    /**
     * The mock engine reads this lambda on each request, so a test can swap it even after
     * viewModel() and later requests use the new reply. The default answers SUBSCRIPTION with 200
     * and a profile-title header of Demo.
     */
    var response: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData =
        { respond(SUBSCRIPTION, HttpStatusCode.OK, headersOf("profile-title", "Demo")) }
    private val geoDir = Files.createTempDirectory("ui-geo").toFile()

    @OptIn(ExperimentalCoroutinesApi::class)
    @BeforeTest
    fun installMain() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @OptIn(ExperimentalCoroutinesApi::class)
    @AfterTest
    fun restoreMain() {
        Dispatchers.resetMain()
        geoDir.deleteRecursively()
    }

    /** Stores the two-node subscription directly, as if added in an earlier session. */
    fun seedSubscription(fetchedAt: Long = now) {
        // Writes to the store directly, so no HTTP request is made or recorded. Pass an earlier
        // fetchedAt to make the entry older than now.
        store.upsert(SUB_URL, FetchedSubscription(ShareLinkParser.parseAll(SUBSCRIPTION), RemnawaveProfile("Demo")), fetchedAt)
    }

    fun viewModel(): SybetecViewModel {
        // Each call builds a new client. The engine records the URL before it calls the current
        // response lambda, so requests also lists requests whose reply throws.
        val client = HttpClient(MockEngine { requests += it.url.toString(); response(it) }) { install(HttpTimeout) }
        // The identity handed to the fetcher uses the store's own hwid.
        val fetcher = SubscriptionFetcher(client, DeviceIdentity(store.hwid(), "Windows", "11", "PC", "1.0-test"))
        val geo = GeoAssetStore(client, FileSystem.SYSTEM, geoDir.absolutePath) { now * 1_000 }
        return SybetecViewModel(store, fetcher, tunnel, platform, geo) { now }
    }

    /** Adds through the view model and waits for its completion callback. */
    fun SybetecViewModel.add(url: String): Boolean {
        // Created before addSubscription, so a callback that fires at once, as the unconfined Main
        // dispatcher allows, still completes it.
        val done = CompletableDeferred<Boolean>()
        addSubscription(url) { done.complete(it) }
        // Blocks the test thread for at most 10 s. withTimeout throws TimeoutCancellationException
        // if the callback never fires.
        return runBlocking { withTimeout(10_000) { done.await() } }
    }

    fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T =
        runBlocking { withTimeout(10_000) { first(predicate) } }

    companion object {
        const val SUB_URL = "https://sub.example/s"
        const val SUBSCRIPTION = "vless://u@a.example:443#Alpha\nvless://u@b.example:443#Beta"
    }
}
