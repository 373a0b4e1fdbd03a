package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionRefreshSchedule
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.AppsUiState
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.LogEntryUi
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

class SybetecViewModel(
    private val store: SubscriptionStore,
    private val fetcher: SubscriptionFetcher,
    private val tunnel: TunnelController,
    private val geo: GeoAssetStore,
    private val clock: () -> Long,
) : ViewModel() {
    val home: StateFlow<HomeUiState>
    val servers: StateFlow<ServersUiState>
    val subscriptions: StateFlow<SubscriptionsUiState>
    val routing: StateFlow<RoutingUiState>
    val settings: StateFlow<SettingsUiState>
    val apps: StateFlow<AppsUiState>
    private val routingSelection: RoutingSelection
    private var subscriptionRefreshLoop: Job? = null
    private val refreshSchedule = SubscriptionRefreshSchedule()
    private val importing = mutableSetOf<String>()

    val supportUrl: String?
        get() = store.subscriptions
            .firstNotNullOfOrNull { it.profile.supportUrl }

    /**
     * Geo rules are usable when the assets are present locally or the tunnel fetches them itself.
     */
    private val geoUsable: Boolean get() = geo.ready || tunnel.fetchesGeoAssets

    private val policy: RoutingPolicy
        get() = routingSelection.forCore(geoUsable).copy(dpiFragment = store.dpiFragment)

    private fun startSubscriptionRefreshLoop() {
        // An already active loop is left running, not restarted.
        if (subscriptionRefreshLoop?.isActive == true) return
        subscriptionRefreshLoop = viewModelScope.launch {
            while (true) {
                refreshDueSubscriptions()
                delay(60_000L)
            }
        }
    }

    private fun refreshSubscriptionsNow() {
        val running = subscriptionRefreshLoop
        subscriptionRefreshLoop = viewModelScope.launch {
            // Cancelling and joining the old loop first means two loops never run
            // refreshDueSubscriptions at once, and the due check runs now instead of after up to a
            // minute.
            running?.cancelAndJoin()
            while (true) {
                refreshDueSubscriptions()
                delay(60_000L)
            }
        }
    }

    fun setUiVisible(visible: Boolean) {
        uiVisible = visible
        tunnel.setUiVisible(visible)
        followThroughput(tunnel.snapshot.value.status == TunnelStatus.Connected)
        if (visible) refreshSubscriptionsNow()
    }

    // A failed fetch keeps the stored configuration and is only reported in the journal.
    private suspend fun refreshDueSubscriptions() {
        // Nothing is fetched until the privacy notice is accepted; the loop keeps ticking and
        // refreshes once it is.
        if (!store.privacyNoticeAccepted) return
        refreshSchedule
            .due(store.subscriptions, store.autoRefreshHours, clock())
            .forEach { url ->
                if (!importing.add(url)) return@forEach
                try {
                    val profile = fetcher.fetch(url)
                    store.upsert(url, profile, clock())
                    adoptPanelRouting(profile.profile.routingLink, profile.profile.title, announce = false)
                    reload()
                    log("Инфо", "Подписка автоматически обновлена")
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                    // The failure time is recorded with the schedule, so its next due check
                    // accounts for this attempt.
                    refreshSchedule.failed(url, clock())
                    log(
                        "Внимание",
                        "Автообновление подписки не удалось; сохранена предыдущая конфигурация",
                    )
                } finally {
                    importing.remove(url)
                }
            }
    }

    private val journal = ArrayDeque<LogEntryUi>()
    private val _logs = MutableStateFlow(LogsUiState(entries = emptyList()))
    val logs: StateFlow<LogsUiState> = _logs.asStateFlow()
    private var uiVisible = false

    @OptIn(kotlin.time.ExperimentalTime::class)
    fun log(level: String, message: String) {
        // clock() is read as epoch seconds here.
        val now = Instant.fromEpochSeconds(clock())
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .time
        journal.addFirst(LogEntryUi(clockLabel(now.toSecondOfDay().toLong()), level, message))
        // Newest entries come first; beyond 200, the oldest are dropped.
        while (journal.size > 200) journal.removeLast()
        _logs.value = LogsUiState(journal.toList())
    }

    private fun clockLabel(secondsOfDay: Long): String {
        fun pad(value: Long): String = value.toString().padStart(2, '0')

        // For example, 45296 seconds gives 12, 34 and 56, shown as "12:34:56".
        val h = secondsOfDay / 3600
        val m = (secondsOfDay % 3600) / 60
        val s = secondsOfDay % 60
        return "${pad(h)}:${pad(m)}:${pad(s)}"
    }

}
