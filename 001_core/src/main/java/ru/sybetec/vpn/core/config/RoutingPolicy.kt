/*
 * Holds routing choices as serializable lists that the config writers and RouteInspector read.
 * orderedActions guards against a stored ruleOrder that is short, repeats a name or names an
 * unknown action. withoutGeoLists gives a copy that needs no geo rule sets.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.Serializable

/** Что идёт мимо VPN: ничего, исключения пользователя, или всё, кроме выбранного. */
@Serializable
enum class RoutingMode { All, RussiaDirect, Manual }

/**
 * Правила маршрутизации: списки доменов и адресов для direct, proxy и block, их порядок
 * ([ruleOrder] из "block", "direct", "proxy") и DNS. Записи вида `geosite:…`/`geoip:…`
 * ссылаются на гео-списки.
 */
@Serializable
data class RoutingPolicy(
    val mode: RoutingMode = RoutingMode.All,
    val directDomains: List<String> = emptyList(),
    val directIps: List<String> = emptyList(),
    val proxyDomains: List<String> = emptyList(),
    val proxyIps: List<String> = emptyList(),
    val blockDomains: List<String> = emptyList(),
    val blockIps: List<String> = emptyList(),
    val domainStrategy: String = "IPIfNonMatch",
    val remoteDnsUrl: String = "https://1.1.1.1/dns-query",
    val domesticDnsAddress: String = "77.88.8.8",
    val ruleOrder: List<String> = DEFAULT_ORDER,
    val dpiFragment: Boolean = false,
) {
    /** [ruleOrder] when it names each action once, else the default order. */
    fun orderedActions(): List<String> =
        ruleOrder.takeIf { it.size == DEFAULT_ORDER.size && it.toSet() == DEFAULT_ORDER.toSet() } ?: DEFAULT_ORDER

    /** The same rules without `geosite:`/`geoip:` entries, for when the geo lists are missing. */
    fun withoutGeoLists(): RoutingPolicy {
        // Each of the six lists is filtered the same way; mode, DNS settings, order and
        // dpiFragment carry over through copy.
        fun List<String>.local() = filterNot { GeoRuleSetConverter.isGeo(it) }
        return copy(
            directDomains = directDomains.local(), directIps = directIps.local(),
            proxyDomains = proxyDomains.local(), proxyIps = proxyIps.local(),
            blockDomains = blockDomains.local(), blockIps = blockIps.local(),
        )
    }

    companion object {
        /**
         * Example: ["proxy", "block"] has two entries and ["block", "block", "direct"] only two
         * distinct ones, so orderedActions replaces both with this order.
         */
        val DEFAULT_ORDER = listOf("block", "direct", "proxy")

        /** Российские сайты и адреса напрямую; правила proxy идут раньше, чтобы исключения выигрывали. */
        val russianDirectDefaults = RoutingPolicy(
            mode = RoutingMode.RussiaDirect,
            directDomains = listOf("geosite:category-ru"),
            directIps = listOf("geoip:ru"),
            ruleOrder = listOf("block", "proxy", "direct"),
        )
    }
}
