package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.subscription.SubscriptionException
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.screen.AboutActions
import ru.sybetec.vpn.ui.screen.AppsActions
import ru.sybetec.vpn.ui.screen.LogsActions
import ru.sybetec.vpn.ui.screen.RoutingActions
import ru.sybetec.vpn.ui.screen.ServersActions
import ru.sybetec.vpn.ui.screen.SettingsActions
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.state.AppsUiState
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.InstalledAppUi
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState

class SybetecViewModel : ViewModel() {
    internal val store: SubscriptionStore
    internal val tunnel: TunnelController
    private val platform: PlatformServices
    internal val _home = MutableStateFlow(HomeUiState())
    private val _servers = MutableStateFlow(ServersUiState())
    internal val _settings = MutableStateFlow(SettingsUiState())
    private val _apps = MutableStateFlow(AppsUiState())
    private var startupHandled = false
    private var startupConnection: Job? = null
    private val latency: LatencyChecker
    private var pendingLink: String? = null
    private var switching: Job? = null
    private val serverActions: ServersActions
    private val subscriptionActions: SubscriptionsActions
    private val routingActions: RoutingActions
    private val settingsActions: SettingsActions
    private val logsActions: LogsActions
    private val aboutActions: AboutActions
    private val appsActions: AppsActions?

    // Measuring through an active tunnel would only show the tunnel itself.
    private fun latencyBlockedReason(): String? {
        if (platform.latencyBypassesTunnel) return null
        val status = tunnel.snapshot.value.status
        return if (status == TunnelStatus.Connected || status == TunnelStatus.Connecting)
            "Задержку видно при выключенном VPN: через туннель замер покажет сам туннель"
        else
            null
    }

    internal fun publishLatency() {
        val s = _servers.value
        // The blocked reason is worked out again on every publish, so it follows the tunnel state
        // at that moment.
        _servers.value = ServersUiState(
            s.component1(), s.component2(), forSubscriptions(latency.results.value, store),
            latency.measuring.value, latencyBlockedReason(), platform.supportsLatency
        )
    }

    fun getServerActions(): ServersActions = serverActions

    fun getSubscriptionActions(): SubscriptionsActions = subscriptionActions

    fun getRoutingActions(): RoutingActions = routingActions

    fun getSettingsActions(): SettingsActions = settingsActions

    fun getLogsActions(): LogsActions = logsActions

    fun getAboutActions(): AboutActions = aboutActions

    fun getAppsActions(): AppsActions? = appsActions

    private fun loadApplications() {
        val a = _apps.value
        // The third field is set to true before loading starts and back to false when the list
        // arrives.
        _apps.value = a.copy(a.component1(), a.component2(), true)
        viewModelScope.launch {
            val installed = platform.installedApplications()
            val state = _apps.value
            val apps = installed.map { (id, label) -> InstalledAppUi(id, label, false) }
            // State is read again after the suspending call, so changes made while loading are
            // kept. Every app starts as false.
            _apps.value = state.copy(state.component1(), apps, false)
        }
    }

    fun readClipboard(): String? = platform.readClipboard()

    private fun persist(action: () -> Unit): Boolean {
        return try {
            action()
            true
        } catch (failure: Exception) {
            // Only a SubscriptionException's own message reaches the user. Any other failure gets
            // the generic text, and the call returns false instead of throwing.
            val message = (failure as? SubscriptionException)?.message ?: "Не удалось сохранить настройки"
            val home = _home.value
            _home.value = home.copy(
                home.component1(), home.component2(), home.component3(), home.component4(), home.component5(),
                home.component6(), home.component7(), home.component8(), home.component9(), home.component10(),
                home.component11(), home.component12(), home.component13(), message
            )
            log("Ошибка", message)
            false
        }
    }

    fun acceptPrivacy() {
        store.privacyNoticeAccepted = true
        _settings.value = _settings.value.copy(privacyNoticeAccepted = true)
        // The link is cleared before it is added, so a second accept does not add the same
        // subscription again.
        val link = pendingLink
        if (link != null) {
            pendingLink = null
            addSubscription(link)
        }
    }

    fun shutdown() {
        // Any failure from disconnect is swallowed, so shutdown never throws.
        runCatching { tunnel.disconnect() }
    }

    suspend fun shutdownAndWait() {
        // Set before cancelling, so startup handling cannot start a new connection while shutdown
        // is under way.
        startupHandled = true
        // Pending connect and switch jobs are cancelled before waiting, so neither can reconnect
        // after the disconnect completes.
        startupConnection?.cancel()
        switching?.cancel()
        tunnel.disconnectAndWait()
    }

    private fun String.toRules(): List<String> =
        lines().map { it.trim() }.filter { it.isNotEmpty() }

    private fun routingLabel(it: String): CharSequence {
        // Any value other than "direct" or "block" is shown as VPN.
        return when (it) {
            "direct" -> "Напрямую"
            "block" -> "Блокировка"
            else -> "VPN"
        }
    }

    private companion object {
        /**
         * Captures the url parameter up to the next "&", so "x?a=1&url=abc&b=2" gives "abc". The
         * value is not decoded.
         */
        val URL_PARAMETER: Regex = Regex("[?&]url=([^&]+)")
    }
}
