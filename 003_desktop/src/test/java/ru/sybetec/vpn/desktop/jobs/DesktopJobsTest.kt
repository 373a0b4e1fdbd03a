/*
 * Runs the desktop program's everyday jobs end to end through a SybetecViewModel assembled as the
 * program assembles it. Each model gets a SubscriptionStore over CatalogFileSettings and a
 * per-test Preferences node. It also gets a Java-engine Ktor client that trusts only the panel
 * process's certificate, plus a MacTunnelController and GeoAssetStore rooted in the test's temp
 * directory. Tests act through the reference helpers and the action objects on the Swing main
 * dispatcher. They then check three things: the model's state flows, a fresh store() over the same
 * files (which shows what would survive a restart), and the panel's request log. One PanelStandIn
 * is shared by the whole class, so each test records the current request count first and waits
 * only for requests beyond it.
 */
package ru.sybetec.vpn.desktop.jobs

import androidx.lifecycle.viewModelScope
import com.russhwolf.settings.PreferencesSettings
import io.ktor.client.HttpClient
import io.ktor.client.engine.java.Java
import io.ktor.client.plugins.HttpTimeout
import java.io.File
import java.net.URLEncoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.prefs.Preferences
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okio.FileSystem
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.subscription.DeviceIdentity
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.desktop.AcceptPrivacyRef
import ru.sybetec.vpn.desktop.AddSubscriptionWithCallbackRef
import ru.sybetec.vpn.desktop.DesktopPlatform
import ru.sybetec.vpn.desktop.MacTunnelController
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance
import ru.sybetec.vpn.desktop.storage.CatalogFileSettings
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.state.LatencyUi

/** Main's DesktopPlatform, noting the browser (none here) and clipboard calls. */
class NotingPlatform(private val desktop: DesktopPlatform = DesktopPlatform(appVersion = "1.0.0")) : PlatformServices by desktop {
    /**
     * Holds every URL given to openUrl; nothing is opened, so tests can assert which page would
     * have been shown.
     */
    val opened = CopyOnWriteArrayList<String>()
    /**
     * Holds every text copied; the text is still passed on to the desktop clipboard afterwards.
     */
    val copied = CopyOnWriteArrayList<String>()
    override fun openUrl(url: String) { opened += url }
    override fun copyToClipboard(text: String) { copied += text; desktop.copyToClipboard(text) }
}

/** The program's jobs through its classes joined as in Main.kt, against the panel stand-in. */
class DesktopJobsTest {
    /**
     * A fresh directory per test holds the catalog file, the engine folder and the geo folder.
     */
    @TempDir
    lateinit var dir: Path
    /**
     * A random node name keeps each test's preferences apart from other runs and from the real
     * user's settings; cleanUp removes the node.
     */
    private val prefs = Preferences.userRoot().node("sybetec-jobs-test-${UUID.randomUUID()}")
    private val platform = NotingPlatform()
    /**
     * Every model built is kept so cleanUp can cancel its scope; otherwise its coroutines would
     * outlive the test and keep touching the deleted directory.
     */
    private val models = mutableListOf<SybetecViewModel>()
    /**
     * The same path every store() writes the catalog to, so a test can prove nothing was stored by
     * checking that the file is absent.
     */
    private val catalog get() = dir.resolve("storage/catalog.json")
    /**
     * A getter, so panel is read at use time rather than when the test instance is built.
     */
    private val sub get() = "${panel.base}/sub"

    /**
     * Runs after every test: stopping the models first means no coroutine writes to the
     * preferences while the node is being removed.
     */
    @AfterTest
    fun cleanUp() {
        models.forEach { it.viewModelScope.cancel() }
        // A failure to remove the node is swallowed so cleanup cannot fail the test.
        runCatching { prefs.removeNode() }
    }

    /** A store over the same files each call, as after a restart. */
    private fun store() = SubscriptionStore(CatalogFileSettings(PreferencesSettings(prefs), catalog))

    /** buildViewModel of Main.kt, with the stand-in's certificate trusted by the client. */
    private fun model(): SybetecViewModel {
        val store = store()
        val client = HttpClient(Java) {
            // A generous request timeout leaves room for the panel process's first answers;
            // connect and socket limits stay shorter.
            install(HttpTimeout) { requestTimeoutMillis = 120_000; connectTimeoutMillis = 10_000; socketTimeoutMillis = 30_000 }
            // Trusts the certificate the panel announced at startup, so HTTPS to it succeeds
            // without touching the JVM's default trust.
            engine { config { sslContext(panel.sslContext) } }
        }
        // The device id is read from the store when the model is built, so a model made after
        // onResetHwid sends the new id.
        val device = DeviceIdentity(store.hwid(), "macOS", System.getProperty("os.version").orEmpty(), "Mac", "1.0.0")
        val geo = File(dir.toFile(), "geo")
        return SybetecViewModel(
            store, SubscriptionFetcher(client, device), MacTunnelController(File(dir.toFile(), "engine"), geo), platform,
            GeoAssetStore(client, FileSystem.SYSTEM, geo.absolutePath),
        ) { System.currentTimeMillis() / 1000 }.also { models += it }
    }

    /**
     * Accepts the privacy notice first, because links are held until it is accepted, as the launch
     * test shows.
     */
    private fun acceptedModel() = model().also { AcceptPrivacyRef(it)() }

    /** The add sheet's submit, waiting for its callback. */
    private suspend fun SybetecViewModel.submit(link: String): Boolean {
        val done = CompletableDeferred<Boolean>()
        AddSubscriptionWithCallbackRef(this)(link) { done.complete(it) }
        return done.await()
    }

    /**
     * Returns the first value that matches, waiting up to 15 s, and throws a timeout otherwise, so
     * a state that never arrives fails instead of hanging.
     */
    private suspend fun <T> StateFlow<T>.until(predicate: (T) -> Boolean): T = withTimeout(15_000) { first(predicate) }

    /** On the Swing main dispatcher, where the program's Compose calls the view model. */
    private fun job(block: suspend CoroutineScope.() -> Unit) = runBlocking(Dispatchers.Main) { withTimeout(60_000, block) }

    /** Main's handling of the program's arguments, given an import link of [url]. */
    private fun SybetecViewModel.launchWith(url: String) = arrayOf("sybetec://import?url=" + URLEncoder.encode(url, Charsets.UTF_8))
        .firstOrNull { WindowsSingleInstance.isImportLink(it) }?.let(::consumeLink)

    @Test
    fun `adding the example subscription fills servers, home and the announce`() = job {
        val vm = acceptedModel()
        // A baseline count, because other tests have already fetched from the shared panel.
        val sent = panel.requests("/sub").size

        assertTrue(vm.submit(sub))

        // Every link is a server but the last, a notice on 0.0.0.0 ("Осталось 30 дней").
        val links = Files.readAllLines(panel.data.resolve("sub")).filter { it.isNotBlank() && !it.startsWith("#") }
        val servers = vm.servers.value.servers
        // The notice line is not turned into a server, so, for example, 5 links give 4 servers.
        assertEquals(links.size - 1, servers.size)
        val home = vm.home.value
        assertTrue(home.hasSubscriptions && home.errorText == null)
        // The first server is selected by default.
        assertEquals(servers.first(), home.selectedServer)
        // The announce must come with its template placeholders filled in; no "{{" may remain.
        assertTrue(home.announce!!.startsWith("Тестовая подписка стенда.") && "{{" !in home.announce!!, home.announce)
        val card = vm.subscriptions.value.subscriptions.single()
        assertEquals(listOf("Стенд SYBETEC", "127.0.0.1:${panel.port}", "${servers.size}"), listOf(card.title, card.host, "${card.nodeCount}"))
        // The totals are 100 GiB (100 × 1 073 741 824) and 6 GiB used, as reported for the
        // subscription.
        assertEquals(107_374_182_400L to 6_442_450_944L, card.totalBytes to card.usedBytes)
        // A new store rereads the files, which proves the subscription was persisted and not only
        // held in memory.
        assertEquals(listOf(sub), store().subscriptions.map { it.url })
        val request = panel.awaitRequests("/sub", sent + 1).last()
        // The logged request shows that the default User-Agent carries the app version and OS name
        // and that x-hwid matches the settings.
        assertTrue(request.startsWith("GET /sub -> 200 | x-hwid=${vm.settings.value.hwid} | User-Agent=SYBETEC-APP/1.0.0 (macOS "), request)
    }

    @Test
    fun `a bad link or a missing subscription shows its message and stores nothing`() = job {
        val vm = acceptedModel()
        // The empty string and the non-link text are rejected before any request; only the missing
        // path reaches the panel.
        listOf(
            "" to "Разрешены только HTTPS-ссылки подписок",
            "not a link" to "Разрешены только HTTPS-ссылки подписок",
            "${panel.base}/missing" to "Ссылка подписки не найдена или устарела",
        ).forEach { (link, message) ->
            assertFalse(vm.submit(link), link)
            assertEquals(message, vm.home.value.errorText, link)
        }
        // The part from " |" on holds headers; only the method, path and status are compared.
        assertEquals("GET /missing -> 404", panel.awaitRequests("/missing", 1).single().substringBefore(" |"))
        assertTrue(vm.servers.value.servers.isEmpty() && vm.subscriptions.value.subscriptions.isEmpty() && !vm.home.value.hasSubscriptions)
        // A failed add never creates the catalog file.
        assertFalse(Files.exists(catalog))
    }

    @Test
    fun `an import link given at launch waits for the privacy notice, then is added at once`() = job {
        val sent = panel.requests("/sub").size
        val first = model()
        // Before the notice is accepted, the import link is held: no request is made and nothing
        // is stored.
        first.launchWith(sub)
        assertFalse(first.settings.value.privacyAccepted)
        assertEquals(sent, panel.requests("/sub").size)
        assertTrue(store().subscriptions.isEmpty())

        // Accepting the notice releases the held link, which is then fetched.
        AcceptPrivacyRef(first)()
        first.subscriptions.until { it.subscriptions.isNotEmpty() }
        panel.awaitRequests("/sub", sent + 1)

        // The next launch, notice accepted: the link is fetched straight away.
        val next = model()
        // The query suffix makes a distinct URL, so it is added as a second subscription rather
        // than treated as the same one.
        next.launchWith("$sub?second")
        next.subscriptions.until { it.subscriptions.size == 2 }
        panel.awaitRequests("/sub", sent + 2)
        // Subscriptions are stored in the order they were added.
        assertEquals(listOf(sub, "$sub?second"), store().subscriptions.map { it.url })
    }

    @Test
    fun `a subscription is refreshed, opens the provider page and is deleted`() = job {
        val vm = acceptedModel()
        assertTrue(vm.submit(sub))
        val id = vm.subscriptions.value.subscriptions.single().id
        // The baseline is taken after the add, so only the refresh's request is counted next.
        val sent = panel.requests("/sub").size

        vm.subscriptionActions.onRefresh(id)
        // refreshingId is set as soon as onRefresh returns, before the fetch finishes.
        assertEquals(id, vm.subscriptions.value.refreshingId)
        vm.subscriptions.until { it.refreshingId == null }
        panel.awaitRequests("/sub", sent + 1)
        // A refresh keeps the same id and adds no second entry.
        assertEquals(listOf(id), store().subscriptions.map { it.id })

        vm.subscriptionActions.onOpen(id)
        // The expected page comes from the provider-page header the panel sends for this
        // subscription.
        val page = Files.readAllLines(panel.data.resolve("sub.headers")).single { it.startsWith("profile-web-page-url:") }
        assertEquals(listOf(page.substringAfter(':').trim()), platform.opened)

        vm.subscriptionActions.onDelete(id)
        assertTrue(vm.subscriptions.value.subscriptions.isEmpty() && vm.servers.value.servers.isEmpty())
        // Deleting the only subscription also clears the selection.
        assertTrue(!vm.home.value.hasSubscriptions && vm.home.value.selectedServer == null)
        assertTrue(store().subscriptions.isEmpty())
    }

    @Test
    fun `a server is selected, latency is checked and the fastest is picked`() = job {
        val vm = acceptedModel()
        assertTrue(vm.submit(sub))
        val servers = vm.servers.value.servers
        // The one server whose id holds ":9|" is expected never to answer a latency check.
        val silent = servers.single { ":9|" in it.id }

        vm.serverActions.onSelect(silent.id)
        assertEquals(silent.id, vm.servers.value.selectedId)
        assertEquals(silent, vm.home.value.selectedServer)
        // A selection is persisted as the store's selectedServerKey.
        assertEquals(silent.id, store().selectedServerKey)

        vm.serverActions.onCheckLatency()
        // The check is finished only when every server has a result and none is still Measuring.
        val latency = vm.servers.until { s -> s.latency.size == servers.size && LatencyUi.Measuring !in s.latency.values }.latency
        assertEquals(LatencyUi.NoAnswer, latency[silent.id])
        // Servers whose ids carry the panel's port are the ones the panel's rewritten node lines
        // point at, so they can answer.
        val answering = latency.filterKeys { ":${panel.port}|" in it }.values
        assertTrue(answering.size >= 3 && answering.all { it is LatencyUi.Millis || it == LatencyUi.UdpOnly }, "$latency")

        vm.serverActions.onSelectFastest()
        val fastest = vm.servers.value.selectedId!!
        // assertIs fails if the chosen server did not answer with Millis; its value must equal the
        // smallest measured.
        assertEquals(latency.values.filterIsInstance<LatencyUi.Millis>().minOf { it.value }, assertIs<LatencyUi.Millis>(latency[fastest]).value)
        assertEquals(fastest, vm.home.value.selectedServer?.id)
        assertEquals(fastest, store().selectedServerKey)
    }

    @Test
    fun `settings are kept after a restart and the next fetch sends the user agent and device id`() = job {
        val before = acceptedModel()
        val oldHwid = before.settings.value.hwid
        with(before.settingsActions) {
            onThemeChange(false)
            onAutoRefreshChange(24)
            onUserAgentChange("JobsAgent/2.0")
            onDpiFragmentChange(true)
            // Resetting generates a new, non-blank id, which the next assertion checks.
            onResetHwid()
        }
        val hwid = before.settings.value.hwid
        assertTrue(hwid != oldHwid && hwid.isNotBlank())
        // The first model is stopped before another reads the same preferences, as if the program
        // had quit.
        before.viewModelScope.cancel()

        val vm = model()
        val settings = vm.settings.value
        // Every setting, the new hwid and the accepted notice come back from storage in a new
        // model.
        assertEquals(listOf(false, 24, "JobsAgent/2.0", true, hwid, true),
            listOf(settings.darkTheme, settings.autoRefreshHours, settings.userAgentOverride, settings.dpiFragment, settings.hwid, settings.privacyAccepted))
        val sent = panel.requests("/sub").size
        assertTrue(vm.submit(sub))
        val request = panel.awaitRequests("/sub", sent + 1).last()
        // The overridden User-Agent replaces the default one, and the reset hwid is what is sent.
        assertTrue(request.startsWith("GET /sub -> 200 | x-hwid=$hwid | User-Agent=JobsAgent/2.0 | "), request)
    }

    @Test
    fun `the journal is copied and cleared`() = job {
        // The notice is not accepted here; the journal works regardless.
        val vm = model()
        vm.settingsActions.onResetHwid()

        vm.logsActions.onCopy()
        val copied = platform.copied.single()
        // The reset writes exactly one journal line, stamped HH:MM:SS; onCopy puts the whole
        // journal on the clipboard.
        assertTrue(Regex("""\d\d:\d\d:\d\d Внимание: Идентификатор устройства сброшен""").matches(copied), copied)

        vm.logsActions.onClear()
        assertTrue(vm.logs.value.entries.isEmpty())
    }

    /**
     * A single panel process serves every test in the class; JvmStatic lets JUnit 5 call the
     * companion's methods as static ones.
     */
    companion object {
        lateinit var panel: PanelStandIn

        @JvmStatic
        @BeforeAll
        fun startPanel() { panel = PanelStandIn() }

        @JvmStatic
        @AfterAll
        fun stopPanel() = panel.close()
    }
}
