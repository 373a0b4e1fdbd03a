/*
 * Lists the geo rule sets a routing policy needs, domain lists before address lists, each name
 * once.
 */
package ru.sybetec.vpn.core.config

/** Finds the geo lists (`geosite:…` domains, `geoip:…` addresses) that a policy refers to. */
object GeoRuleSetConverter {
    /**
     * A case-sensitive prefix test; RoutingPolicy.withoutGeoLists uses it to drop every geo entry.
     */
    internal fun isGeo(rule: String): Boolean = rule.startsWith("geosite:") || rule.startsWith("geoip:")

    /** Each referenced list once, in rule order: for example "geoip:ru", "geosite:category-ru". */
    fun references(policy: RoutingPolicy): List<String> = with(policy) {
        (blockDomains + directDomains + proxyDomains).filter { it.startsWith("geosite:") } +
            (blockIps + directIps + proxyIps).filter { it.startsWith("geoip:") }
    }.distinct()
}
