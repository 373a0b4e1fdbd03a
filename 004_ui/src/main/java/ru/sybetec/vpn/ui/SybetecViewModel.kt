package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import kotlin.text.Regex
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionRefreshSchedule
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.platform.ThroughputMeter
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.screen.AboutActions
import ru.sybetec.vpn.ui.screen.AppsActions
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.screen.LogsActions
import ru.sybetec.vpn.ui.screen.RoutingActions
import ru.sybetec.vpn.ui.screen.ServersActions
import ru.sybetec.vpn.ui.screen.SettingsActions
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.state.AppsUiState
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.LogEntryUi
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

/**
 * Holds one state flow per screen, plus the action objects those screens call back into.
 */
class SybetecViewModel(
    private val store: SubscriptionStore,
    private val fetcher: SubscriptionFetcher,
    private val tunnel: TunnelController,
    private val platform: PlatformServices,
    private val geo: GeoAssetStore,
    private val clock: () -> Long,
) : ViewModel() {

    // --- Home ---
    private val _home = MutableStateFlow(HomeUiState())
    /**
     * Each screen gets a read-only StateFlow over a private MutableStateFlow, so only this view
     * model can change that screen's state.
     */
    val home: StateFlow<HomeUiState> = _home.asStateFlow()

    // --- Servers ---
    private val _servers = MutableStateFlow(ServersUiState())
    val servers: StateFlow<ServersUiState> = _servers.asStateFlow()

    // --- Subscriptions ---
    private val _subscriptions = MutableStateFlow(SubscriptionsUiState())
    val subscriptions: StateFlow<SubscriptionsUiState> = _subscriptions.asStateFlow()

    // --- Routing ---
    private val _routing = MutableStateFlow(RoutingUiState())
    val routing: StateFlow<RoutingUiState> = _routing.asStateFlow()

    // --- Settings ---
    private val _settings = MutableStateFlow(SettingsUiState())
    val settings: StateFlow<SettingsUiState> = _settings.asStateFlow()

    // --- Per-app list ---
    private val _apps = MutableStateFlow(AppsUiState())
    val apps: StateFlow<AppsUiState> = _apps.asStateFlow()

    // --- Logs ---
    private val _logs = MutableStateFlow(LogsUiState())
    val logs: StateFlow<LogsUiState> = _logs.asStateFlow()

    private val routingSelection: RoutingSelection = RoutingSelection()

    // Log entries kept for the logs screen, bounded by JOURNAL_CAPACITY.
    private val journal: ArrayDeque<LogEntryUi> = ArrayDeque()

    // Live rx/tx meter.
    private val meter: ThroughputMeter = platform.throughputMeter()
    private var throughput: Job? = null

    // Whether the UI is currently visible.
    private var uiVisible = true
    // The running periodic-refresh loop, so a later start can cancel it
    // instead of stacking two loops.
    private var subscriptionRefreshLoop: Job? = null

    // --- Subscription auto-refresh scheduling ---
    private val refreshSchedule: SubscriptionRefreshSchedule = SubscriptionRefreshSchedule.Disabled

    // --- Subscription add ---

    // Ids currently being imported, so a row cannot be double-submitted.
    private val importing = mutableSetOf<String>()
    // Whether the startup link was already handled.
    private var startupHandled = false

    // --- Startup auto-connect ---
    private var startupConnection: Job? = null

    private val latency: LatencyChecker = LatencyChecker()

    private var pendingLink: String? = null

    /**
     * Each action wraps a method call in a lambda, so building the actions during construction
     * calls nothing. A method runs only when its action is invoked, by which time every property
     * of this view model is initialized.
     */
    private val homeActions = HomeActions(
        connect = { connect() },
        disconnectRetry = { disconnectRetry() },
        next = { next() },
        rescan = { rescan() },
    )

    private var switching: Job? = null

    /**
     * setPingOnly forwards the screen's value unchanged. Both add-subscription actions open the
     * add flow with no link.
     */
    private val serverActions = ServersActions(primaryAction = { primaryAction() }, connectAnyway = { connectAnyway() }, addSubscription = { openAddSubscription(null) }, setPingOnly = { setPingOnly(it) }, rescan = { rescan() })
    private val subscriptionActions = SubscriptionsActions(refreshAll = { refreshAll() }, addSubscription = { openAddSubscription(null) })
    private val routingActions = RoutingActions(selectGeoIpPack = { selectGeoIpPack(it) }, selectGeoSitePack = { selectGeoSitePack(it) })
    private val settingsActions = SettingsActions(setApplyTweaks = { setApplyTweaks(it) }, setPerApp = { setPerApp(it) }, setShowCountryCode = { setShowCountryCode(it) }, setDefaultSorting = { setDefaultSorting(it) }, updateBinary = { checkForUpdates() }, updateAssets = { refreshAssets() }, vacuumDatabase = { vacuumDatabase() }, importBackup = { importBackup() }, exportBackup = { exportBackup() })
    private val logsActions = LogsActions(setPrivacy = { setPrivacy(it) }, purge = { purge() }, share = {})
    private val aboutActions = AboutActions()
    private val appsActions: AppsActions? = null

    /**
     * URL_PARAMETER accepts the name only right after `?` or `&`, so `?suburl=x` does not match.
     * `[^&]+` needs at least one character, so an empty `url=` is skipped. For
     * `?name=a&sub=abc&x=1`, group 1 is `abc`. The value comes back as written, with no
     * percent-decoding.
     */
    private companion object {
        const val JOURNAL_CAPACITY = 200

        // Extracts the subscription link from a `url` or `sub` query parameter.
        val URL_PARAMETER = Regex("[?&](?:url|sub)=([^&]+)")
    }
}
