/*
 * Tests how subscriptions enter and leave the view model: adding by URL, parsing pasted text and
 * import links, waiting for the privacy notice, background refresh and deletion. The harness
 * answers fetches through a replaceable response hook and records each requested URL in requests.
 * SUB_URL and seedSubscription both supply a subscription titled Demo with the servers Alpha and
 * Beta.
 */
package ru.sybetec.vpn.ui

import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import java.net.URLEncoder
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStatus

class SubscriptionImportTest : ViewModelHarness() {

    @Test
    fun addedSubscriptionFillsServersAndHome() {
        // Accepted up front, because links and background refreshes wait for the notice.
        store.privacyNoticeAccepted = true
        val vm = viewModel()

        // add returns true on success. The new subscription then fills the server list, selects
        // the first server and clears the refreshing marker.
        assertTrue(vm.add(SUB_URL))

        val servers = vm.servers.value
        assertEquals(listOf("Alpha", "Beta"), servers.servers.map { it.name })
        assertEquals(store.selectedServerKey, servers.selectedId)
        val home = vm.home.value
        assertTrue(home.hasSubscriptions)
        assertEquals("Alpha", home.selectedServer?.name)
        assertNull(home.errorText)
        val subscription = vm.subscriptions.value.subscriptions.single()
        // The title, host and node count come from the fetched subscription.
        assertEquals(listOf("Demo", "sub.example", "2"), listOf(subscription.title, subscription.host, "${subscription.nodeCount}"))
        assertNull(vm.subscriptions.value.refreshingId)
        assertEquals("Подписка обновлена: 2 серверов", vm.logs.value.entries.first().message)
    }

    @Test
    fun failedAddShowsTheReasonOnTheSheetAndStoresNothing() {
        store.privacyNoticeAccepted = true
        // A 404 answer is mapped to a readable message, and nothing is stored or shown as a
        // server.
        response = { respond("404 page not found", HttpStatusCode.NotFound) }
        val vm = viewModel()

        assertFalse(vm.add(SUB_URL))

        // The add sheet reads its error from home.errorText.
        assertEquals("Ссылка подписки не найдена или устарела", vm.home.value.errorText)
        assertFalse(vm.home.value.hasSubscriptions)
        assertTrue(store.subscriptions.isEmpty())
        assertTrue(vm.servers.value.servers.isEmpty())
        assertNull(vm.subscriptions.value.refreshingId)
        assertEquals("Ошибка", vm.logs.value.entries.first().level)
    }

    @Test
    fun linkWaitsForThePrivacyNotice() {
        val vm = viewModel()
        assertFalse(vm.settings.value.privacyAccepted)

        // Before the notice is accepted, the link is held: no request is made and nothing is
        // stored.
        vm.consumeLink("sybetec://import?url=" + URLEncoder.encode(SUB_URL, Charsets.UTF_8))
        assertTrue(requests.isEmpty())
        assertTrue(store.subscriptions.isEmpty())

        // Accepting the notice runs the held import, which finishes asynchronously, so the test
        // waits for it.
        vm.acceptPrivacy()
        vm.subscriptions.await { it.subscriptions.isNotEmpty() }
        assertEquals(listOf(SUB_URL), requests)
        assertEquals(listOf(SUB_URL), store.subscriptions.map { it.url })
        assertTrue(store.privacyNoticeAccepted && vm.settings.value.privacyAccepted)
    }

    @Test
    fun linkFormsYieldTheHttpsSubscriptionUrl() {
        val vm = viewModel()
        val target = "https://sub.example/api/sub/abc?fmt=raw&x=1"
        val encoded = URLEncoder.encode(target, Charsets.UTF_8)

        // Surrounding whitespace is trimmed. The target can come from a url or sub query
        // parameter, from the path of a custom-scheme link, or from an https import page. Plain
        // http targets are refused whether bare or wrapped in a link, and a broken percent escape
        // yields null. The raw input is passed as the assertion message, so a failure names its
        // case.
        mapOf(
            "  $target\n" to target,
            "sybetec://import?url=$encoded" to target,
            "sybetec://import?name=Demo&sub=$encoded&x=1" to target,
            "sybetec://import/$encoded" to target,
            "https://app.example/import/$encoded" to target,
            "sybetec://import?url=" + URLEncoder.encode("http://sub.example/s", Charsets.UTF_8) to null,
            "http://sub.example/s" to null,
            "sybetec://import?url=%ZZ" to null,
        ).forEach { (raw, expected) -> assertEquals(expected, vm.extractSubscriptionUrl(raw), raw) }
    }

    @Test
    fun backgroundRefreshWaitsForPrivacyAndKeepsServersOnFailure() {
        // Fetched three days ago, so the subscription is due for refresh.
        seedSubscription(fetchedAt = now - 3 * 86_400)
        response = { respond("", HttpStatusCode.InternalServerError) }
        val vm = viewModel()

        // No request is made before the privacy notice is accepted.
        runBlocking { vm.refreshDueSubscriptions() }
        assertTrue(requests.isEmpty())

        store.privacyNoticeAccepted = true
        // A failed refresh keeps the old servers and the old fetch time, and it logs a warning
        // rather than an error.
        runBlocking { vm.refreshDueSubscriptions() }
        assertEquals(listOf(SUB_URL), requests)
        assertEquals(listOf("Alpha", "Beta"), vm.servers.value.servers.map { it.name })
        assertEquals(now - 3 * 86_400, store.subscriptions.single().fetchedAtEpochSeconds)
        assertEquals("Внимание", vm.logs.value.entries.first().level)
    }

    @Test
    fun deletingTheSubscriptionInUseDisconnectsFirst() {
        seedSubscription()
        tunnel.snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
        val vm = viewModel()

        // Deleting the subscription in use disconnects first, then removes the subscription and
        // clears the servers, the selection and the home state.
        vm.subscriptionActions.onDelete(store.subscriptions.single().id)

        assertEquals(listOf("disconnect"), tunnel.calls)
        assertTrue(store.subscriptions.isEmpty())
        assertFalse(vm.home.value.hasSubscriptions)
        assertNull(vm.home.value.selectedServer)
        assertTrue(vm.servers.value.servers.isEmpty() && vm.subscriptions.value.subscriptions.isEmpty())
        assertEquals("Подписка удалена: Demo", vm.logs.value.entries.first().message)
    }
}
