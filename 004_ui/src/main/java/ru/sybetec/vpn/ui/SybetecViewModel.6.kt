package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.config.GeoRuleSetConverter
import ru.sybetec.vpn.core.config.RouteInspector
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.SettingsUiState

class SybetecViewModel(
    private val store: SubscriptionStore,
    private val tunnel: TunnelController,
    private val platform: PlatformServices,
    private val geo: GeoAssetStore,
) : ViewModel() {
    private val _routing = MutableStateFlow(RoutingUiState())
    private val _settings = MutableStateFlow(SettingsUiState())
    private val routingSelection = RoutingSelection()
    private var pendingLink: String? = null

    /**
     * With keepText set, the six domain and IP text fields keep the user's unsaved input instead
     * of being rebuilt from the rules.
     */
    private fun publishRouting(sourceLabel: String = _routing.value.sourceLabel, keepText: Boolean = false) {
        val rules = routingSelection.rules()
        val panel = routingSelection.panel
        // The kind is the text before the first colon, so "geosite:google" becomes "geosite"; a
        // reference without a colon is kept whole.
        val geoKinds = GeoRuleSetConverter.references(rules).map { it.substringBefore(':') }.toSet()
        val geoSources = routingSelection.geoSources()
        geo.useSources(geoSources.first, geoSources.second, geoKinds)
        tunnel.useGeoSources(geoSources.first, geoSources.second)
        // The domain preview is recomputed only when the inspector is supported and a previous
        // inspection exists; otherwise it becomes null.
        val snapshot = _routing.value.takeIf { platform.supportsRouteInspector && it.domainInspection != null }
        val preview = snapshot?.domainToCheck?.let {
            RouteInspector.inspect(
                domain = it,
                rules = routingSelection.rules(),
                panelPolicy = routingSelection.panel?.toPolicy(runtimeSupported = true),
                userRulesLocked = routingSelection.editedByUser,
            )
        }
        _routing.value = _routing.value.copy(
            supportsVisualEditor = platform.supportsRouteInspector,
            mode = rules.mode,
            domainInspection = preview,
            directDomains = if (keepText) _routing.value.directDomains else rules.directDomains.joinToString("\n"),
            directIps = if (keepText) _routing.value.directIps else rules.directIps.joinToString("\n"),
            proxyDomains = if (keepText) _routing.value.proxyDomains else rules.proxyDomains.joinToString("\n"),
            proxyIps = if (keepText) _routing.value.proxyIps else rules.proxyIps.joinToString("\n"),
            blockDomains = if (keepText) _routing.value.blockDomains else rules.blockDomains.joinToString("\n"),
            blockIps = if (keepText) _routing.value.blockIps else rules.blockIps.joinToString("\n"),
            actionChain = rules.orderedActions().joinToString(" → ") { it.actionTitle() },
            sourceLabel = when {
                routingSelection.editedByUser ->
                    panel?.let { "Ваши правила. Гео-источник: ${routingSelection.sourceSubscription?.profile?.title ?: "выбранная подписка"}" }
                        ?: "Ваши правила; выбранная подписка не задаёт маршрутизацию"
                else -> sourceLabel
            },
            geoDataReady = geo.ready,
            remoteDomainsEnabled = geoKinds.isNotEmpty(),
            customActionAllowed = panel == null,
            customLocked = panel != null,
            lockReason = when {
                // Base geo sources take precedence over the subscription's files in the lock
                // reason.
                routingSelection.usesBaseGeoSources -> "Базовый набор гео-списков"
                geoKinds.isNotEmpty() -> "Файлы выбранной подписки"
                else -> null
            },
            domainSniffingActive = tunnel.fetchesGeoAssets,
            remoteManual = routingSelection.editedByUser,
        )
        // A background refresh starts only when the tunnel does not fetch geo assets itself and no
        // refresh is running, and quiet mode suppresses the success message.
        if (!tunnel.fetchesGeoAssets && geo.needsRefresh && !_routing.value.geoUpdating) updateGeo(quiet = true)
    }

    private fun updateGeo(quiet: Boolean) {
        // This guard is the only thing preventing two refreshes at once; geoUpdating is set before
        // the coroutine launches and cleared in both outcomes.
        if (_routing.value.geoUpdating) return
        val selectedPanel = routingSelection.panel
        val sources = routingSelection.geoSources()
        if (sources.first.isNullOrBlank() && sources.second.isNullOrBlank()) {
            if (!quiet) _routing.value = _routing.value.copy(geoMessage = "Для выбранных правил гео-списки не требуются")
            return
        }
        _routing.value = _routing.value.copy(geoUpdating = true, geoMessage = null)
        viewModelScope.launch {
            val result = geo.refresh(
                sources.first.orEmpty(),
                sources.second.orEmpty(),
            )
            result.onSuccess {
                log("Инфо", "Гео-списки обновлены")
                _routing.value = _routing.value.copy(
                    geoDataReady = geo.ready,
                    geoUpdating = false,
                    geoMessage = if (!quiet) "Списки обновлены" else null,
                )
            }
            result.onFailure {
                log("Внимание", "Не удалось обновить гео-списки; сохранена предыдущая конфигурация")
                _routing.value = _routing.value.copy(
                    geoUpdating = false,
                    geoMessage = "Не удалось обновить списки. Проверьте сеть и повторите загрузку",
                )
            }
            // The panel or geo sources may change while the download runs; when the captured pair
            // no longer matches, routing is restored from the current selection.
            if (routingSelection.panel != selectedPanel || routingSelection.geoSources() != sources) restoreRoutingFromSelection()
        }
    }

    fun consumeLink(raw: String) {
        val candidate = extractSubscriptionUrl(raw) ?: return
        // Until privacy is accepted, only the latest link is kept, replacing any earlier pending
        // one.
        if (!_settings.value.privacyAccepted) pendingLink = candidate else addSubscription(candidate)
    }
}
