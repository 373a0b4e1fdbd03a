/*
 * Turns user input into a FetchedSubscription. Share links and inline JSON are parsed locally,
 * while HTTPS links are downloaded with timeouts, device headers and a 4 MiB read cap. A
 * downloaded response passes ensureUsable, then blank, HTML and empty-node checks, and its routing
 * link is resolved before it is copied into the profile. Exceptions on the network path surface as
 * SubscriptionException, except cancellation, which is rethrown. The device identity is mutable
 * state read on each fetch, so updateDeviceHwid changes what later requests send.
 */
package ru.sybetec.vpn.core.subscription

import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException

/**
 * Fetches and parses a Remnawave subscription link, or takes a direct TrustTunnel share link
 * or an inline JSON configuration.
 *
 * Sends the device identity as `x-*` headers and reads the profile and HWID state from the
 * response headers. Routing rules come from the profile's routing link, the body, or the
 * profile's auto-routing URL.
 */
class SubscriptionFetcher(
    private val client: HttpClient,
    private var device: DeviceIdentity,
    var userAgentOverride: String? = null,
) {
    fun updateDeviceHwid(value: String) {
        // Replaces the whole identity with a copy, so later fetch calls send the new value in the
        // x-hwid header.
        device = device.copy(hwid = value)
    }

    suspend fun fetch(url: String): FetchedSubscription {
        // Trimming first keeps leading spaces or a trailing newline in pasted text from defeating
        // the prefix checks.
        val input = url.trim()
        // Direct TrustTunnel links never touch the network, and the profile takes the node's name.
        if (input.startsWith("tt://?", ignoreCase = true)) {
            val node = ShareLinkParser.parse(input)
                ?: throw SubscriptionException("Не удалось прочитать ссылку TrustTunnel")
            return FetchedSubscription(listOf(node), RemnawaveProfile(node.name))
        }
        if (input.startsWith('{') || input.startsWith('[')) {
            val nodes = ShareLinkParser.parseAll(input)
            if (nodes.isEmpty()) throw SubscriptionException("В конфигурации нет поддерживаемых серверов")
            return FetchedSubscription(nodes, RemnawaveProfile("Локальная конфигурация"))
        }
        // Anything else must be an HTTPS link, so plain HTTP and other schemes fail here before
        // any request.
        if (!input.startsWith("https://", ignoreCase = true)) {
            throw SubscriptionException("Разрешены только HTTPS-ссылки подписок")
        }

        return try {
            client.prepareGet(input) {
                timeout {
                    requestTimeoutMillis = 30_000
                    connectTimeoutMillis = 10_000
                    socketTimeoutMillis = 15_000
                }
                header(HttpHeaders.UserAgent, userAgentOverride ?: defaultUserAgent())
                header(HttpHeaders.Accept, "application/json, text/plain, application/octet-stream, */*")
                // Asks the server not to compress the body, so the byte cap below applies to the
                // content as sent.
                header(HttpHeaders.AcceptEncoding, "identity")

                // Device identity headers.
                header("x-hwid", device.hwid)
                header("x-device-os", device.os)
                header("x-ver-os", device.osVersion)
                header("x-device-model", device.model)
            }.execute { response ->
                val profile = RemnawaveProfile.parse { response.headers[it] }
                // HWID state is checked before the HTTP status, so a device-limit header yields
                // its own message even on an error status.
                ensureUsable(response, profile)
                // Bound the read so a huge/streamed body can't exhaust memory.
                val body = response.boundedBytes(MAX_SUBSCRIPTION_BYTES).decodeToString()
                if (body.isBlank()) throw SubscriptionException("Сервер вернул пустую подписку")
                if (looksLikeWebPage(body)) {
                    throw SubscriptionException("Сервер вернул веб-страницу вместо подписки")
                }
                val nodes = ShareLinkParser.parseAll(body)
                if (nodes.isEmpty()) {
                    throw SubscriptionException("В подписке не нашлось ни одного поддерживаемого сервера")
                }
                // Routing rules: a valid routing link from the profile, else one embedded in the
                // body, else fetched from the profile's auto-routing URL.
                var routing = profile.routingLink
                    ?.takeIf { HappRoutingProfile.parse(it) != null }
                    ?: HappRoutingProfile.linkFromBody(body)
                // The auto-routing URL is requested only when neither the profile link nor the
                // body gave a usable link; without it, routing stays null.
                if (routing == null) {
                    profile.autoRoutingUrl?.let { autoUrl ->
                        routing = client.prepareGet(autoUrl) {
                            timeout {
                                requestTimeoutMillis = 15_000
                                connectTimeoutMillis = 10_000
                                socketTimeoutMillis = 10_000
                            }
                        }.execute { routingResponse ->
                            if (routingResponse.status != HttpStatusCode.OK) {
                                // Any status other than exactly 200 fails here, which is stricter
                                // than the 2xx range applied to the subscription itself.
                                throw SubscriptionException("Не удалось загрузить правила маршрутизации подписки")
                            }
                            val fetchedBody = routingResponse.boundedBytes(MAX_SUBSCRIPTION_BYTES).decodeToString()
                            // A link in the body is preferred; otherwise JSON rules are encoded
                            // into link form, so routing always ends up as a link string.
                            HappRoutingProfile.linkFromBody(fetchedBody)
                                ?: HappRoutingProfile.fromJson(fetchedBody)
                                    ?.let(HappRoutingProfile::encode)
                                ?: throw SubscriptionException("Правила маршрутизации подписки имеют неподдерживаемый формат")
                        }
                    }
                }
                // Fails when the profile advertised a routing link that did not parse and no other
                // source replaced it.
                if (profile.routingLink != null && routing == null) {
                    throw SubscriptionException("Не удалось прочитать правила маршрутизации подписки")
                }
                FetchedSubscription(nodes, profile.copy(routingLink = routing))
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate for coroutine cancellation to work; the generic catch
            // below would otherwise swallow it.
            throw e
        } catch (e: SubscriptionException) {
            throw e
        } catch (_: ResponseTooLargeException) {
            throw SubscriptionException("Ответ сервера подписки слишком большой")
        } catch (e: Exception) {
            // Any other exception, such as a network or timeout error, becomes one generic message
            // without the original cause.
            throw SubscriptionException("Не удалось связаться с сервером подписки")
        }
    }

    private fun ensureUsable(response: HttpResponse, profile: RemnawaveProfile) {
        when (profile.hwid) {
            HwidStatus.LimitReached -> throw SubscriptionException(
                "Достигнут лимит устройств. Отключите одно устройство в личном кабинете.",
            )
            HwidStatus.NotSupported -> throw SubscriptionException(
                "Подписка требует идентификатор устройства, а сервер его не принял.",
            )
            HwidStatus.Ok, HwidStatus.NotEnforced -> Unit
        }
        // Uses the 200..299 check defined at the end of this file, so 204 passes and 304 fails.
        if (!response.status.isSuccess()) {
            // Common client errors get specific text; any other code, for example 500, is reported
            // by its number.
            throw SubscriptionException(
                when (response.status) {
                    HttpStatusCode.Unauthorized -> "Сервер подписки требует авторизацию"
                    HttpStatusCode.Forbidden -> "Доступ к подписке запрещён"
                    HttpStatusCode.NotFound -> "Ссылка подписки не найдена или устарела"
                    HttpStatusCode.Gone -> "Подписка удалена или истекла"
                    HttpStatusCode.TooManyRequests -> "Слишком много запросов к подписке"
                    else -> "Сервер подписки ответил ${response.status.value}"
                },
            )
        }
    }

    /**
     * For example, appVersion 1.2, os Android, osVersion 14 gives "SYBETEC-APP/1.2 (Android 14)".
     */
    private fun defaultUserAgent(): String =
        "SYBETEC-APP/${device.appVersion} (${device.os} ${device.osVersion})"

    private fun looksLikeWebPage(body: String): Boolean {
        // Only the first 64 characters after leading whitespace are inspected, case-insensitively,
        // so "  <HTML>" counts as a page.
        val head = body.trimStart().take(64).lowercase()
        return head.startsWith("<!doctype html") || head.startsWith("<html")
    }

    /**
     * The cap of 4,194,304 bytes is shared by the subscription read and the auto-routing read.
     */
    private companion object {
        /** Hard cap on a subscription response body (4 MiB) to bound memory. */
        const val MAX_SUBSCRIPTION_BYTES: Long = 4L * 1024 * 1024
    }
}

/**
 * The range is inclusive: 200 and 299 count as success, while 199 and 300 do not.
 */
internal fun HttpStatusCode.isSuccess(): Boolean = value in 200..299
