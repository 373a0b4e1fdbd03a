package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.SubscriptionException
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

class SybetecViewModel(
    private val store: SubscriptionStore,
    private val fetcher: SubscriptionFetcher,
    private val tunnel: TunnelController,
    private val geo: GeoAssetStore,
    private val clock: () -> Long,
) : ViewModel() {

    // Состояние экрана — приватный MutableStateFlow + публичный StateFlow (паттерн MVVM).
    private val _home = MutableStateFlow(HomeUiState())
    private val _subscriptions = MutableStateFlow(SubscriptionsUiState())
    private val _routing = MutableStateFlow(RoutingUiState())

    private val routingSelection = RoutingSelection(store, tunnel, geo)

    // URL подписок, импорт которых уже идёт.
    private val importing = mutableSetOf<String>()

    /**
     * Добавить подписку по URL.
     * [onComplete] вызывается с `true` при успехе, иначе с `false`.
     */
    fun addSubscription(url: String, onComplete: (Boolean) -> Unit = {}) {
        // A URL already being imported is rejected at once with false, so one URL runs one fetch
        // at a time.
        if (!importing.add(url)) {
            onComplete(false)
            return
        }
        _subscriptions.value = _subscriptions.value.copy(importUrl = url)
        _home.value = _home.value.copy(error = null)
        viewModelScope.launch {
            runCatching {
                val fetched = fetcher.fetch(url)
                // Read before upsert, since afterwards the store is never empty.
                val isFirst = store.subscriptions.isEmpty()

                store.upsert(url, fetched, clock())
                adoptPanelRouting(fetched.profile.routingLink, fetched.profile.title)
                _subscriptions.value = _subscriptions.value.copy(importUrl = null)
                // Объявление провайдера показываем на главном экране; если его нет — оставляем прежнее.
                val announce = fetched.profile.announce ?: _home.value.announce
                _home.value = _home.value.copy(announce = announce, error = null)
                log("Инфо", "Подписка обновлена: ${fetched.nodes.size} серверов")
                reload()

                // При первой подписке запрашиваем разрешение VPN, если его ещё нет.
                if (isFirst && !runCatching { tunnel.hasVpnPermission() }.getOrDefault(true)) {
                    requestVpnPermission()
                }
            }.onSuccess {
                onComplete(true)
            }.onFailure { failure ->
                if (failure is CancellationException) throw failure
                // Only a SubscriptionException message reaches the user; any other failure shows
                // the generic text.
                val human = (failure as? SubscriptionException)?.message ?: "Не удалось загрузить подписку"
                _subscriptions.value = _subscriptions.value.copy(importUrl = null)
                _home.value = _home.value.copy(error = human)
                log("Ошибка", human)
                onComplete(false)
            }
            // Reached after both success and failure handling, freeing the URL for a later import.
            importing.remove(url)
        }
    }

    /**
     * Применить маршрутизацию выбранной подписки.
     * При [announce] сообщает в лог, если правила пришли из выбранной подписки.
     */
    private fun adoptPanelRouting(routingLink: String?, title: String?, announce: Boolean = true) {
        restoreRoutingFromSelection()
        // Logged only when the restored selection's source subscription carries this same routing
        // link.
        if (announce && routingLink != null && routingSelection.sourceSubscription?.profile?.routingLink == routingLink) {
            log("Инфо", "Маршрутизация принята из выбранной подписки")
        }
    }

    /**
     * Применить маршрутизацию и geo-источники из выбранной подписки.
     */
    private fun restoreRoutingFromSelection() {
        val panel = routingSelection.restore()
        val sources = routingSelection.geoSources()
        tunnel.useGeoSources(sources.first, sources.second)
        // No message when restore returns null.
        val message = panel?.let {
            val provider = routingSelection.sourceSubscription?.profile?.title?.let { ": $it" } ?: ""
            "Правила выбранной подписки$provider"
        }
        publishRouting(message)
        // Refresh quietly only when the tunnel does not fetch geo assets itself, they need
        // refreshing, and no update is already running.
        if (!tunnel.fetchesGeoAssets && geo.needsRefresh && !_routing.value.geoUpdating) updateGeo(quiet = true)
    }

}
