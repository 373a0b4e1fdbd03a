/*
 * Drives SubscriptionFetcher against a Ktor MockEngine, so each test controls the HTTP response
 * and can inspect what was sent. Every request is appended to the shared requests list before the
 * handler runs. That lets tests check the sent headers and also prove that some inputs never reach
 * the network. Failures surface as SubscriptionException carrying the user-facing text, and the
 * failure helper returns that message for direct comparison.
 */
package ru.sybetec.vpn.core.subscription

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandleScope
import io.ktor.client.engine.mock.respond
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestData
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class SubscriptionFetcherTest {
    private val link = "vless://u@a.example:443#A"
    /**
     * Shared by every fetcher built within one test; the runner makes a new test instance per
     * test, so it starts empty.
     */
    private val requests = mutableListOf<HttpRequestData>()

    /**
     * Each fetcher gets a fixed DeviceIdentity whose fields the header test expects back verbatim.
     */
    private fun fetcher(handler: MockRequestHandleScope.(HttpRequestData) -> HttpResponseData) = SubscriptionFetcher(
        HttpClient(MockEngine { requests += it; handler(it) }) { install(HttpTimeout) },
        DeviceIdentity("hwid-1", "macOS", "14.5", "Mac", "1.2"),
    )

    /**
     * Headers come in as name/value pairs and are wrapped into single-value lists for headersOf.
     */
    private fun serving(body: String, status: HttpStatusCode = HttpStatusCode.OK, vararg headers: Pair<String, String>) =
        fetcher { respond(body, status, headersOf(*headers.map { it.first to listOf(it.second) }.toTypedArray())) }

    private fun failure(fetcher: SubscriptionFetcher, url: String = "https://sub.example/s") =
        assertFailsWith<SubscriptionException> { runBlocking { fetcher.fetch(url) } }.message

    @Test
    fun sendsDeviceHeadersAndUserAgent() = runBlocking {
        val fetcher = serving(link, HttpStatusCode.OK, "profile-title" to "My VPN")
        val result = fetcher.fetch("https://sub.example/s")
        assertEquals(listOf("A"), result.nodes.map { it.name })
        assertEquals("My VPN", result.profile.title)
        // single() also asserts that exactly one request was made so far.
        val sent = requests.single().headers
        assertEquals(
            listOf("hwid-1", "macOS", "14.5", "Mac", "SYBETEC-APP/1.2 (macOS 14.5)"),
            listOf("x-hwid", "x-device-os", "x-ver-os", "x-device-model", HttpHeaders.UserAgent).map { sent[it] },
        )
        // Both changes take effect on the next fetch, without building a new fetcher.
        fetcher.userAgentOverride = "Custom/1"
        fetcher.updateDeviceHwid("hwid-2")
        fetcher.fetch("https://sub.example/s")
        assertEquals("Custom/1" to "hwid-2", requests.last().headers[HttpHeaders.UserAgent] to requests.last().headers["x-hwid"])
    }

    @Test
    fun bodyIsBoundedAtFourMebibytes() {
        val limit = 4 * 1024 * 1024
        // Sized to hit the limit exactly: link.length plus newline plus hash plus (limit -
        // link.length - 2) equals limit. The trailing comment line yields no node.
        val exact = "$link\n#" + "x".repeat(limit - link.length - 2)
        assertEquals(1, runBlocking { serving(exact).fetch("https://sub.example/s") }.nodes.size)
        // One byte past the limit fails with the too-large message.
        assertEquals("Ответ сервера подписки слишком большой", failure(serving(exact + "x")))
    }

    @Test
    fun rejectionsBecomeMessages() {
        // A 404 gets its own message even with a body, while other error statuses name their code.
        // A 403 carrying x-hwid-limit true gives the device-limit message even with an empty body.
        assertEquals("Ссылка подписки не найдена или устарела", failure(serving("404 page not found", HttpStatusCode.NotFound)))
        assertEquals("Сервер подписки ответил 500", failure(serving(link, HttpStatusCode.InternalServerError)))
        assertEquals(
            "Достигнут лимит устройств. Отключите одно устройство в личном кабинете.",
            failure(serving("", HttpStatusCode.Forbidden, "x-hwid-limit" to "true")),
        )
        // An exception thrown by the handler must map to the could-not-connect message.
        assertEquals("Не удалось связаться с сервером подписки", failure(fetcher { error("connection reset") }))
        // HTML is recognised even after a leading newline and reported instead of parsed.
        assertEquals("Сервер вернул веб-страницу вместо подписки", failure(serving("\n<!DOCTYPE html><html></html>")))
        // A body that yields no usable node gives the empty-subscription message.
        assertEquals("В подписке не нашлось ни одного поддерживаемого сервера", failure(serving("trojan://pw@0.0.0.0:1\nhello")))
    }

    @Test
    fun localInputsNeverTouchTheNetwork() = runBlocking {
        // Any request here throws, so every passing assert also proves no network call was made.
        val offline = fetcher { error("no network in this test") }
        // Plain http is refused before anything is sent.
        assertEquals("Разрешены только HTTPS-ссылки подписок", failure(offline, "http://sub.example/s"))
        // Leading whitespace then a JSON object is read as a local config: its outbounds become
        // nodes, and the profile gets a fixed title.
        val inline = offline.fetch(""" {"outbounds":[{"protocol":"trojan","settings":{"address":"t.example","port":443,"password":"pw"}}]}""")
        assertEquals("Локальная конфигурация" to listOf("t.example"), inline.profile.title to inline.nodes.map { it.server })
        // An outbound with an unsupported protocol leaves no nodes, so the fetch fails.
        assertEquals("В конфигурации нет поддерживаемых серверов", failure(offline, """{"outbounds":[{"protocol":"freedom"}]}"""))
        assertTrue(requests.isEmpty())
    }
}
