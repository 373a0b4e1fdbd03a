package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.protocolName
import ru.sybetec.vpn.core.subscription.StoredSubscription
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

class SybetecViewModel(
    private val store: SubscriptionStore,
    private val tunnel: TunnelController,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000 },
) : ViewModel() {

    // Home ────────────────────────────────────────────────────────────────
    private val _home = MutableStateFlow(HomeUiState())

    private val _servers = MutableStateFlow(ServersUiState())

    private val _subscriptions = MutableStateFlow(SubscriptionsUiState())

    private val _settings = MutableStateFlow(SettingsUiState())

    private fun reload() {
        val stored = store.getSubscriptions()
        // The last connected server is gone: system auto-connect cannot target it anymore.
        if (tunnel.systemAutoConnect?.value == true && store.lastConnectedServerKey != null && store.resolveLastConnectedNode() == null) {
            // If turning auto-connect off fails, the error is dropped and the message still shows.
            viewModelScope.launch {
                runCatching { tunnel.setSystemAutoConnect(false) }
                _settings.value = _settings.value.copy(
                    message = "Последний сервер удалён. Подключитесь к другому серверу и включите автоподключение снова.",
                )
            }
        }
        // This is checked again after the removal check, so a missing server shows as null here.
        val last = store.resolveLastConnectedNode()
        _settings.value = _settings.value.copy(lastConnectedServer = last?.name)
        _servers.value = _servers.value.copy(
            servers = stored.flatMap { subscription -> subscription.nodes.map { node -> node.toUi(SubscriptionStore.nodeSelectionId(subscription, node)) } },
            selectedServerKey = store.selectedServerKey,
        )
        val subs = stored.map { it.toUi() }
        _subscriptions.value = _subscriptions.value.copy(
            subscriptions = subs,
        )
        _home.value = _home.value.copy(
            subscriptionConfigured = stored.isNotEmpty(),
            currentServer = store.resolveSelectedNode()?.let { node -> node.toUi(store.selectedServerKey ?: SubscriptionStore.nodeId(node)) },
            announce = _home.value.announce ?: stored.firstNotNullOfOrNull { it.profile.announce },
        )
    }

    private fun ProxyNode.toUi(selectionId: String = SubscriptionStore.nodeId(this)) =
        ServerUi(
            id = selectionId,
            name = name,
            country = countryCode,
            protocolName = protocolName,
            transportName = transportLabel(),
        )

    private fun ProxyNode.transportLabel(): String? =
        when ((this as? ProxyNode.Vless)?.transport) {
            Transport.Tcp -> null
            Transport.WebSocket -> "WS"
            Transport.Grpc -> "gRPC"
            Transport.Http -> "HTTP"
            Transport.HttpUpgrade -> "HTTPUpgrade"
            Transport.XHttp -> "XHTTP"
            null -> null
        }

    // daysLeft truncates toward zero and is null when under one full day remains or already
    // expired. For example, 200_000 s left gives 2, and 50_000 s gives 0, so null.
    private fun StoredSubscription.toUi(): SubscriptionUi {
        val u = profile.userInfo
        return SubscriptionUi(
            id = id,
            name = profile.title ?: hostOf(url),
            host = hostOf(url),
            serversCount = nodes.size,
            usedBytes = u?.usedBytes,
            totalBytes = u?.totalBytes,
            daysLeft = u?.expireEpochSeconds?.let { exp ->
                ((exp - clock()) / 86_400).toInt().takeIf { d -> d > 0 }
            },
            updatedLabel = "Обновлено ${relative(clock() - fetchedAtEpochSeconds)}",
        )
    }

    /** Хост для отображения: обрезаем токен и путь до читаемого короткого вида. */
    private fun hostOf(url: String): String {
        // A URL without "://" keeps the whole string as the scheme and falls into the else branch.
        val scheme = url.substringBefore("://").lowercase()
        return when (scheme) {
            "tt" -> "Конфигурация TrustTunnel"
            in listOf("https", "http") -> url.substringAfter("://").substringBefore('/').substringBefore('?').substringAfterLast('@')
            else -> "Конфигурация ${scheme.uppercase()}"
        }
    }

    // Integer division floors, so 7_199 s reads as 1 hour. A negative age from clock skew reads as
    // "just now".
    private fun relative(ageSeconds: Long): String = when {
        ageSeconds < 60 -> "только что"
        ageSeconds < 3_600 -> "${ageSeconds / 60} мин назад"
        ageSeconds < 86_400 -> "${ageSeconds / 3_600} ч назад"
        else -> "${ageSeconds / 86_400} дн назад"
    }

}
