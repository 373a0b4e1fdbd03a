/*
 * Holds the routing screen as one snapshot: the mode, a domain to check with its optional
 * inspection result, direct, proxy and block rules as text for domains and IPs, and geo data
 * status flags and labels.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable
import ru.sybetec.vpn.core.config.RouteInspection
import ru.sybetec.vpn.core.config.RoutingMode

/**
 * Compose treats these values as never changing after construction, so updates should go through
 * copy() and equal states can skip recomposition.
 */
@Immutable
data class RoutingUiState(
    val showRouteInspector: Boolean = false,
    val mode: RoutingMode = RoutingMode.All,
    val domainToCheck: String = "",
    val domainInspection: RouteInspection? = null,
    val directDomains: String = "",
    val directIps: String = "",
    val proxyDomains: String = "",
    val proxyIps: String = "",
    val blockDomains: String = "",
    val blockIps: String = "",
    val ruleOrderLabel: String = "Блокировка → Напрямую → VPN",
    val sourceLabel: String? = null,
    val geoReady: Boolean = false,
    val geoNeeded: Boolean = false,
    val baseRussiaAvailable: Boolean = false,
    val hasProviderRouting: Boolean = false,
    val geoSourceLabel: String? = null,
    val geoUpdating: Boolean = false,
    val geoMessage: String? = null,
    val geoManagedByTunnel: Boolean = false,
    val editedByUser: Boolean = false,
)
