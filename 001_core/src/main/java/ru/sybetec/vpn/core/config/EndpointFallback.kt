/*
 * Rewrites a proxy JSON config so that each vless outbound connects to resolved IP addresses
 * instead of its host name. prepare passes every other outbound through unchanged and resolves
 * each vless server with the supplied function. One address simply replaces the server. Several
 * addresses become one child outbound each, plus a urltest group that takes the original tag.
 * hasCandidates reports whether a config holds any urltest outbound.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object EndpointFallback {
    fun prepare(config: String, resolve: (String) -> List<String>): String {
        val root = Json.parseToJsonElement(config).jsonObject
        // Without an outbounds array the input string is returned as is, not reserialized.
        val outbounds = root["outbounds"]?.jsonArray ?: return config
        // Every existing tag is reserved first, so generated child tags cannot clash with any
        // outbound, even one later in the list.
        val reservedTags = outbounds.mapNotNull { it.jsonObject["tag"]?.jsonPrimitive?.content }.toMutableSet()
        val prepared = buildList {
            for (outboundElement in outbounds) {
                val outbound = outboundElement.jsonObject
                if (outbound["type"]?.jsonPrimitive?.content != "vless") {
                    add(outboundElement)
                    continue
                }

                // getValue throws if a vless outbound lacks server or tag.
                val host = outbound.getValue("server").jsonPrimitive.content
                val tag = outbound.getValue("tag").jsonPrimitive.content
                // Blank and duplicate addresses are dropped and at most 16 kept; for example
                // ["a","","a","b"] becomes ["a","b"], giving two children.
                val addresses = resolve(host).filter(String::isNotBlank).distinct().take(16)
                // An empty result throws IllegalArgumentException and aborts the whole
                // preparation.
                require(addresses.isNotEmpty()) { "Не удалось разрешить адрес VPN-сервера" }

                val endpoint = outbound.toMutableMap().apply {
                    // Адреса уже получены здесь. Финальный outbound не должен
                    // передавать тот же домен во внутренний resolver sing-box.
                    remove("domain_resolver")
                    // TLS должен проверяться по доменному имени, а не по IP,
                    // который оказался первым в DNS-ответе.
                    val tls = outbound["tls"]?.jsonObject
                    // An existing server_name is kept unchanged.
                    if (tls != null && tls["server_name"] == null) {
                        put("tls", JsonObject(tls + ("server_name" to JsonPrimitive(host))))
                    }
                }
                // A single address keeps the original tag, so no group is needed.
                if (addresses.size == 1) {
                    add(JsonObject(endpoint + ("server" to JsonPrimitive(addresses.single()))))
                    continue
                }

                // Для каждого адреса отдельный outbound с уникальным тегом
                val childTags = addresses.mapIndexed { index, address ->
                    var childTag = "$tag-address-$index"
                    // If "proxy-address-0" is already taken, the child becomes
                    // "proxy-address-0-candidate".
                    while (!reservedTags.add(childTag)) childTag += "-candidate"
                    add(JsonObject(endpoint + mapOf(
                        "server" to JsonPrimitive(address),
                        "tag" to JsonPrimitive(childTag),
                    )))
                    childTag
                }

                // Группа urltest под исходным тегом выбирает между адресами
                add(buildJsonObject {
                    put("type", "urltest")
                    // Routes that refer to the original tag now reach the group.
                    put("tag", tag)
                    put("outbounds", JsonArray(childTags.map(::JsonPrimitive)))
                    put("url", "https://1.1.1.1/cdn-cgi/trace")
                    put("interval", "5m")
                    put("idle_timeout", "10m")
                    put("tolerance", 150)
                    put("interrupt_exist_connections", false)
                })
            }
        }
        // Other top-level keys are kept; only outbounds is replaced.
        return JsonObject(root + ("outbounds" to JsonArray(prepared))).toString()
    }

    fun hasCandidates(config: String): Boolean {
        val outbounds = Json.parseToJsonElement(config).jsonObject["outbounds"]?.jsonArray ?: return false
        // Also true for urltest outbounds that were already in the input.
        return outbounds.any { it.jsonObject["type"]?.jsonPrimitive?.content == "urltest" }
    }
}
