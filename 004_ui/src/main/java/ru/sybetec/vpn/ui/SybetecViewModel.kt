/*
 * Drives every screen of the VPN client from one place. It turns the subscription store, the
 * routing selection, the tunnel's status snapshot and latency results into one read-only StateFlow
 * per screen, and it hands screens action objects whose calls write to the store and then
 * republish those flows. Start-up runs in a fixed order: settings are seeded, collectors are
 * started, server and subscription lists are loaded, routing is restored, the periodic
 * subscription refresh begins, and a launch-time connect may follow. All connect and reconnect
 * work runs in the single `switching` job, and each new request cancels the previous one. The
 * `importing` set stops a manual add and the auto-refresh loop from fetching the same URL at once,
 * while `startupHandled` lets any user action win over the launch-time connect.
 */
package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlin.text.Regex
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import ru.sybetec.vpn.core.config.ApplicationMode
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.config.GeoRuleSetConverter
import ru.sybetec.vpn.core.config.RouteInspector
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.model.Transport
import ru.sybetec.vpn.core.model.protocolName
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.StoredSubscription
import ru.sybetec.vpn.core.subscription.SubscriptionException
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionRefreshSchedule
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.core.subscription.percentDecode
import ru.sybetec.vpn.ui.platform.PlatformServices
import ru.sybetec.vpn.ui.platform.ThroughputMeter
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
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
import ru.sybetec.vpn.ui.state.InstalledAppUi
import ru.sybetec.vpn.ui.state.LogEntryUi
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * `clock` is read as epoch seconds everywhere it is used: log timestamps, subscription age and
 * expiry, and the refresh schedule. Only the throughput meter uses milliseconds from the system
 * clock.
 */
class SybetecViewModel(
    internal val store: SubscriptionStore,
    private val fetcher: SubscriptionFetcher,
    internal val tunnel: TunnelController,
    private val platform: PlatformServices,
    private val geo: GeoAssetStore,
    private val clock: () -> Long,
) : ViewModel() {

    // --- Home ---
    internal val _home = MutableStateFlow(
        HomeUiState(platform.supportsRouteInspector),
    )
    /**
     * Screens read this flow; only the view model writes to `_home`. The same pattern holds for
     * every other screen flow below.
     */
    val home: StateFlow<HomeUiState> = _home.asStateFlow()

    // --- Servers ---
    private val _servers = MutableStateFlow(ServersUiState())
    val servers: StateFlow<ServersUiState> = _servers.asStateFlow()

    // --- Subscriptions ---
    private val _subscriptions = MutableStateFlow(
        SubscriptionsUiState(platform.supportsRouteInspector),
    )
    val subscriptions: StateFlow<SubscriptionsUiState> = _subscriptions.asStateFlow()

    // --- Routing ---
    internal val _routing = MutableStateFlow(RoutingUiState())
    val routing: StateFlow<RoutingUiState> = _routing.asStateFlow()

    // --- Settings ---
    internal val _settings = MutableStateFlow(SettingsUiState())
    val settings: StateFlow<SettingsUiState> = _settings.asStateFlow()

    // --- Per-app list ---
    private val _apps = MutableStateFlow(AppsUiState())
    val apps: StateFlow<AppsUiState> = _apps.asStateFlow()

    // --- Logs ---
    private val _logs = MutableStateFlow(LogsUiState())
    val logs: StateFlow<LogsUiState> = _logs.asStateFlow()

    /**
     * Built on the same store as the rest of the view model, so local rules, the panel policy and
     * the geo sources all come from the persisted selection.
     */
    internal val routingSelection = RoutingSelection(store)

    // Log entries kept for the logs screen, bounded by JOURNAL_CAPACITY.
    private val journal: ArrayDeque<LogEntryUi> = ArrayDeque()

    /**
     * Live rx/tx meter. Rates are computed from the tunnel's traffic counters, timed with the system wall clock.
     */
    private val meter = ThroughputMeter(
        counters = TrafficCountersProvider(tunnel),
        nowMillis = { Clock.System.now().toEpochMilliseconds() },
    )
    /**
     * The one-second sampling job for the home screen rates. It is null or cancelled whenever
     * sampling is off.
     */
    private var throughput: Job? = null

    // Whether the UI is currently visible.
    private var uiVisible = true
    // The running periodic-refresh loop, so a later start can cancel it
    // instead of stacking two loops.
    private var subscriptionRefreshLoop: Job? = null

    // --- Subscription auto-refresh scheduling ---
    private val refreshSchedule: SubscriptionRefreshSchedule = SubscriptionRefreshSchedule()

    // --- Subscription add ---

    // URL подписок, импорт которых уже идёт.
    private val importing = mutableSetOf<String>()
    /**
     * Set by a manual connect, a disconnect, a server pick, or by connectOnLaunch itself. This
     * makes connectOnLaunch start at most one connect, and none once the user has already acted.
     */
    private var startupHandled = false

    // --- Startup auto-connect ---
    private var startupConnection: Job? = null

    /**
     * Measurement failures go to the journal at the "Инфо" level. Each probe is delegated to
     * probeLatency, which receives the platform services.
     */
    private val latency = LatencyChecker(
        scope = viewModelScope,
        onFailure = { message -> log("Инфо", message) },
        probe = { host, port, timeoutMs -> probeLatency(platform, host, port, timeoutMs) },
    )

    /**
     * A subscription link that arrived before the privacy notice was accepted. acceptPrivacy
     * imports it later, and a newer link replaces an older one.
     */
    private var pendingLink: String? = null

    /**
     * The connect or reconnect job currently running. Every connection path cancels it before
     * starting its own, so two connects never overlap.
     */
    private var switching: Job? = null

    /**
     * Seeds settings from the tunnel's capabilities and the store, starts the collectors, loads
     * the lists and restores routing. The launch-time connect comes last, so the lists and routing
     * are already loaded when it starts.
     */
    init {
        // Diagnostics are collected only when the tunnel exposes a stream.
        tunnel.diagnostics?.let { stream ->
            viewModelScope.launch {
                // Runs for the life of viewModelScope, and only when the tunnel provides a
                // diagnostics stream.
                collectDiagnostics(stream)
            }
        }

        // The three availability flags all follow whether systemAutoConnect exists.
        // autoConnectOnLaunch also needs the stored preference.
        _settings.value = SettingsUiState(
            systemAutoConnect = tunnel.systemAutoConnect != null,
            startupSupported = tunnel.systemAutoConnect != null,
            mobileStartup = tunnel.systemAutoConnect != null,
            autoConnectAfterBoot = tunnel.systemAutoConnect?.value == true,
            autoConnectOnLaunch = tunnel.systemAutoConnect != null &&
                store.iosConnectOnLaunch,
            killSwitchAvailable = tunnel.systemKillSwitch != null,
            dpiFragment = store.dpiFragment,
            darkTheme = store.darkTheme,
            autoRefreshHours = store.autoRefreshHours,
            userAgentOverride = store.userAgentOverride,
            appStoreUpdatesUrl = platform.appStoreUpdatesUrl,
            hwid = store.hwid(),
            appVersion = platform.appVersion,
            coreVersion = tunnel.coreVersion() ?: "",
            helper = tunnel.helperState(),
            privacyAccepted = store.privacyNoticeAccepted,
            lastConnectedServerLabel = store.resolveLastConnectedNode()?.name,
        )

        tunnel.systemKillSwitch?.let { killSwitch ->
            viewModelScope.launch {
                // Started only when the tunnel offers a system kill switch. Without one,
                // killSwitchAvailable stays false.
                syncKillSwitchSetting(killSwitch)
            }
        }
        tunnel.systemAutoConnect?.let { autoConnect ->
            viewModelScope.launch {
                // Same as the kill switch: there is nothing to sync when the tunnel has no system
                // auto-connect.
                syncAutoConnectSetting(autoConnect)
            }
        }

        // Пустой User-Agent означает «по умолчанию».
        fetcher.userAgentOverride = store.userAgentOverride.takeIf { it.isNotBlank() }

        viewModelScope.launch {
            // Latency results, the measuring flag and tunnel snapshots are each collected in their
            // own coroutine. Each collector receives this view model, which it updates.
            latency.results.collect(LatencyCollector(this@SybetecViewModel))
        }
        viewModelScope.launch {
            latency.measuring.collect(LatencyFlagCollector(this@SybetecViewModel))
        }
        viewModelScope.launch {
            tunnel.snapshot.collect(TunnelSnapshotCollector(this@SybetecViewModel))
        }

        // Fills the server, subscription and home state from the store before routing is restored
        // from the same selection.
        reload()
        restoreRoutingFromSelection()
        // The first refresh pass runs right away; later passes follow once a minute.
        startSubscriptionRefreshLoop()
        // This is the same condition that sets autoConnectOnLaunch above.
        if (tunnel.systemAutoConnect != null && store.iosConnectOnLaunch) {
            // connectOnLaunch sets startupHandled, so a later call does nothing.
            connectOnLaunch()
        }
    }

    /**
     * Actions for the home screen.
     */
    val homeActions = object : HomeActions {
        override fun onToggleConnection() {
            // Connected or Connecting means the tap disconnects. Any other status starts a connect
            // to the selected server.
            when (tunnel.snapshot.value.status) {
                TunnelStatus.Connected, TunnelStatus.Connecting -> disconnect()
                else -> connectSelectedNode()
            }
        }
        override fun onOpenServers() {}
        override fun onAddSubscription() {}

        override fun onDismissAnnounce() {
            _home.value = _home.value.copy(announce = null)
        }

        // Permission granting suspends, so it runs in viewModelScope.
        override fun onGrantVpnPermission() {
            viewModelScope.launch {
                grantVpnPermission()
            }
        }
    }

    /**
     * Actions for the server list: latency checks and server selection.
     */
    val serverActions = object : ServersActions {
        override fun onCheckLatency() {
            // Every node of every subscription is measured only when the platform supports latency
            // and no block reason applies. Otherwise the list is republished, so the screen shows
            // the block reason and the support flag.
            if (platform.supportsLatency && latencyBlockedReason() == null) {
                latency.measure(store.subscriptions.flatMap { it.nodes })
            } else {
                publishLatency()
            }
        }
        override fun onSelectFastest() {
            // Nothing happens when fastest() yields null. Otherwise the pick goes through
            // onSelect, with the same cancel and switch rules as a tap.
            latency.fastest()?.let { onSelect(it) }
        }
        override fun onSelect(id: String) {
            // Ручной выбор отменяет подключение при запуске.
            startupHandled = true
            startupConnection?.cancel()

            // The key is captured before the store changes, so the code can tell later whether the
            // selection really moved.
            val changedFrom = store.selectedServerKey
            // If the store rejects the selection, persist has already reported the error, and the
            // lists and the tunnel stay as they were.
            if (!persist { store.selectNode(id) }) return

            reload()
            restoreRoutingFromSelection()

            // Переключаем соединение, только если выбор сменился, а туннель поднят или поднимается.
            val active = tunnel.snapshot.value.status
            val picked = store.resolveSelectedNode() ?: return
            // Re-tapping the current server leaves the connection alone.
            val alreadyChosen = store.selectedServerKey == changedFrom
            // For example, a new pick while Disconnected only updates the selection. With
            // Connected or Connecting, the tunnel is switched to the new server.
            if (alreadyChosen || (active != TunnelStatus.Connected && active != TunnelStatus.Connecting)) return

            log("Инфо", "Переключение на «${picked.name}»")
            // Cancels any earlier switch first, so only the newest pick runs its connect.
            switching?.cancel()
            switching = viewModelScope.launch { disconnectAndConnect(picked) }
        }
    }

    /**
     * Actions for the subscription list.
     */
    val subscriptionActions = object : SubscriptionsActions {
        override fun onAdd() {}

        override fun onRefresh(id: String) {
            // A refresh reuses the add path with the stored URL, so the duplicate guard, the
            // refreshingId marker and the error reporting all apply. An unknown id does nothing.
            store.subscriptions.firstOrNull { it.id == id }?.let { addSubscription(it.url) }
        }

        override fun onDelete(id: String) {
            val target = store.subscriptions.firstOrNull { it.id == id } ?: return

            // Подписка, через которую идёт соединение, сначала отключается.
            val dropsLiveTunnel = tunnel.snapshot.value.status != TunnelStatus.Disconnected &&
                store.resolveSelectedSubscription()?.id == target.id
            if (dropsLiveTunnel) tunnel.disconnect()

            if (!persist { store.remove(id) }) return

            // The deleted subscription may have been the one supplying the routing and geo
            // sources, so both are restored from what is now selected.
            restoreRoutingFromSelection()
            // Объявление берём из оставшихся подписок.
            _home.value = _home.value.copy(
                announce = store.subscriptions.firstNotNullOfOrNull { it.profile.announce },
                errorText = null,
            )
            reload()

            val title = target.profile.title ?: target.url.substringAfter("://").substringBefore('/')
            log("Инфо", "Подписка удалена: $title")
        }

        override fun onOpen(id: String) {
            // Nothing opens when the platform forbids panel pages or the profile has no web page
            // URL.
            if (!platform.mayOpenPanelPage) return
            store.subscriptions.firstOrNull { it.id == id }
                ?.profile?.webPageUrl
                ?.let(platform::openUrl)
        }
    }

    /**
     * Actions for the routing screen. Every rule edit goes through persist and then republishes
     * with keepText = true.
     */
    val routingActions = object : RoutingActions {
        override fun onDomainToCheckChange(value: String) {
            if (!platform.supportsRouteInspector) return
            // A changed domain clears the old inspection, so the result shown never belongs to a
            // different domain.
            _routing.value = _routing.value.copy(domainToCheck = value, domainInspection = null)
        }

        override fun onInspectDomain() {
            if (!platform.supportsRouteInspector) return
            // The panel policy is inspected as if geo assets were ready, so the answer does not
            // depend on whether the lists have been downloaded yet.
            _routing.value = _routing.value.copy(
                domainInspection = RouteInspector.inspect(
                    domain = _routing.value.domainToCheck,
                    local = routingSelection.rules(),
                    panel = routingSelection.panel?.toPolicy(geoAssetsReady = true),
                    userEdited = routingSelection.editedByUser,
                ),
            )
        }

        override fun onModeChange(mode: RoutingMode) {
            if (!persist {
                    routingSelection.edit { current -> current.copy(mode = mode) }
                }) return
            // keepText = true keeps whatever the fields hold instead of rewriting them from the
            // stored rules.
            publishRouting(keepText = true)
        }

        override fun onDirectDomainsChange(value: String) {
            if (!persist {
                    // The store gets trimmed, non-empty lines, while the field keeps the raw text.
                    // For example, "  a.com\n\nb.com " is stored as [a.com, b.com] but stays in
                    // the field exactly as typed.
                    routingSelection.edit { it.copy(directDomains = value.toRules()) }
                }) return
            _routing.value = _routing.value.copy(directDomains = value)
            publishRouting(keepText = true)
        }

        override fun onDirectIpsChange(value: String) {
            if (!persist {
                    routingSelection.edit { it.copy(directIps = value.toRules()) }
                }) return
            _routing.value = _routing.value.copy(directIps = value)
            publishRouting(keepText = true)
        }

        // The proxy and block lists follow the same save, echo and republish steps as the direct
        // lists, through editRuleText.
        override fun onProxyDomainsChange(value: String) =
            editRuleText({ it.copy(proxyDomains = value.toRules()) }) { it.copy(proxyDomains = value) }
        override fun onProxyIpsChange(value: String) =
            editRuleText({ it.copy(proxyIps = value.toRules()) }) { it.copy(proxyIps = value) }
        override fun onBlockDomainsChange(value: String) =
            editRuleText({ it.copy(blockDomains = value.toRules()) }) { it.copy(blockDomains = value) }
        override fun onBlockIpsChange(value: String) =
            editRuleText({ it.copy(blockIps = value.toRules()) }) { it.copy(blockIps = value) }

        // Сохраняет правило, обновляет текст поля и публикует маршрутизацию.
        private fun editRuleText(
            change: (RoutingPolicy) -> RoutingPolicy,
            text: (RoutingUiState) -> RoutingUiState,
        ) {
            // A failed save returns before the field text changes, so the field and the store do
            // not drift apart silently.
            if (!persist { routingSelection.edit(change) }) return
            _routing.value = text(_routing.value)
            publishRouting(keepText = true)
        }

        override fun onResetToPanel() {
            // Unlike the edits, this publishes without keepText = true.
            if (!persist { routingSelection.resetToPanel() }) return
            // Going through restoreRoutingFromSelection publishes without keepText, so every field
            // is rewritten from the restored rules.
            restoreRoutingFromSelection()
            log("Инфо", "Маршрутизация сброшена к настройкам подписки")
        }

        // Offers a manual geo-list download unless the tunnel manages the lists itself.
        override fun onUpdateGeo() {
            // Если списки качает сам туннель, вместо загрузки показываем пояснение.
            if (tunnel.fetchesGeoAssets) {
                _routing.value = _routing.value.copy(
                    geoMessage = "Списки скачивает и обновляет сам туннель при подключении",
                )
                return
            }
            // Not quiet, so the outcome is reported on the screen.
            updateGeo(quiet = false)
        }
    }

    /**
     * Actions for the settings screen.
     */
    val settingsActions = object : SettingsActions {
        override fun onDesktopKillSwitchChange(enabled: Boolean) {
            val current = _settings.value
            // Ignored when the platform has no desktop kill switch or a change is already in
            // progress. The busy flag is set before the coroutine starts, so a second tap is
            // dropped.
            if (current.desktopKillSwitch == null || current.killSwitchBusy) return
            _settings.value = current.copy(killSwitchBusy = true, killSwitchMessage = null)
            viewModelScope.launch { this@SybetecViewModel.onDesktopKillSwitchChange(enabled) }
        }

        override fun onAutoConnectAfterBootChange(enabled: Boolean) {
            val current = _settings.value
            // Same busy-flag guard as the kill switch, keyed on startupBusy.
            if (tunnel.systemAutoConnect == null || current.startupBusy) return
            _settings.value = current.copy(startupBusy = true, startupMessage = null)
            viewModelScope.launch { this@SybetecViewModel.onAutoConnectAfterBootChange(enabled) }
        }

        override fun onAutoConnectOnLaunchChange(enabled: Boolean) {
            if (tunnel.systemAutoConnect == null) return
            // The preference is saved first. The settings state changes only if the save succeeds.
            if (!persist { store.iosConnectOnLaunch = enabled }) return

            _settings.value = _settings.value.copy(autoConnectOnLaunch = enabled)
            // Turning the option off also cancels a launch-time connect that is still in progress.
            if (!enabled) startupConnection?.cancel()
        }

        override fun onDpiFragmentChange(enabled: Boolean) {
            if (!persist { store.dpiFragment = enabled }) return
            _settings.value = _settings.value.copy(dpiFragment = enabled)
            // The DPI fragment flag is copied into the policy at connect time, so a live tunnel
            // has to reconnect to pick it up.
            reconnectIfConnected()
        }

        override fun onCheckUpdates() {
            platform.appStoreUpdatesUrl?.let(platform::openUrl)
        }

        override fun onThemeChange(dark: Boolean) {
            // Written directly to the store without persist.
            store.darkTheme = dark
            _settings.value = _settings.value.copy(darkTheme = dark)
        }

        override fun onAutoRefreshChange(hours: Int) {
            // The refresh loop reads autoRefreshHours on each pass, so the new interval applies
            // within about a minute.
            store.autoRefreshHours = hours
            _settings.value = _settings.value.copy(autoRefreshHours = hours)
        }

        override fun onResetHwid() {
            // The new identifier is passed to the fetcher, so later subscription fetches send it.
            val hwid = store.resetHwid()
            fetcher.updateDeviceHwid(hwid)
            _settings.value = _settings.value.copy(hwid = hwid)
            log("Внимание", "Идентификатор устройства сброшен")
        }

        override fun onUserAgentChange(value: String) {
            // Длина ограничена, переводы строк в заголовок не пускаем.
            if (value.length > 512 || '\r' in value || '\n' in value) return
            store.userAgentOverride = value
            // A blank value is stored as typed, but the fetcher gets null and falls back to its
            // default.
            fetcher.userAgentOverride = value.takeIf { it.isNotBlank() }
            _settings.value = _settings.value.copy(userAgentOverride = value)
        }

        override fun onInstallHelper() {
            // The busy flag is set and the old message cleared before the install coroutine runs.
            _settings.value = _settings.value.copy(helperBusy = true, helperMessage = null)
            viewModelScope.launch { this@SybetecViewModel.onInstallHelper() }
        }

        override fun onOpenLoginItems() = tunnel.openLoginItems()
    }

    /**
     * Actions for the log screen.
     */
    val logsActions = object : LogsActions {
        override fun onCopy() {
            // One line per entry in the form "time level: message", newest first, because the
            // journal adds at the front.
            platform.copyToClipboard(
                _logs.value.entries.joinToString("\n") { "${it.time} ${it.level}: ${it.message}" },
            )
        }

        override fun onClear() {
            // Both the journal and the published state are emptied, so the next log call starts a
            // fresh list.
            journal.clear()
            _logs.value = LogsUiState()
        }
    }

    val aboutActions = object : AboutActions {
        override fun onOpenUrl(url: String) = platform.openUrl(url)
    }

    /**
     * null, если платформа не поддерживает маршрутизацию по приложениям.
     */
    val appsActions: AppsActions? = if (!platform.supportsPerApplicationRouting) {
        null
    } else object : AppsActions {
        /**
         * The mode is published first. The installed-app list is loaded only when leaving All
         * while the list is still empty, so it loads once.
         */
        override fun onModeChange(mode: ApplicationMode) {
            _apps.value = _apps.value.copy(mode = mode)
            // Список приложений загружаем при первом выходе из режима «все».
            if (mode != ApplicationMode.All && _apps.value.apps.isEmpty()) {
                loadApplications()
            }
        }

        override fun onToggleApp(packageName: String) {
            // Flips only the matching package. The selection lives in the UI state only; nothing
            // here writes it to the store.
            _apps.value = _apps.value.copy(
                apps = _apps.value.apps.map {
                    if (it.packageName == packageName) it.copy(selected = !it.selected) else it
                },
            )
        }
    }

    /**
     * Taken from the first subscription, in store order, whose profile has a support URL. It is
     * null when none has one.
     */
    val supportUrl: String?
        get() = store.subscriptions
            .firstNotNullOfOrNull { it.profile.supportUrl }

    /**
     * Geo rules are usable when the local assets are ready or when the tunnel downloads its own.
     */
    private val geoUsable: Boolean get() = geo.ready || tunnel.fetchesGeoAssets

    /**
     * Read fresh at every connect, so each connection uses the current rules and the current DPI
     * flag.
     */
    private val policy: RoutingPolicy
        get() = routingSelection.forCore(geoUsable).copy(dpiFragment = store.dpiFragment)

    private fun startSubscriptionRefreshLoop() {
        // Guards against running two loops side by side.
        if (subscriptionRefreshLoop?.isActive == true) return
        // Each pass checks which subscriptions are due, then waits 60 seconds. The loop ends only
        // when cancelled or when viewModelScope closes.
        subscriptionRefreshLoop = viewModelScope.launch {
            while (true) {
                refreshDueSubscriptions()
                delay(60_000L)
            }
        }
    }

    private fun refreshSubscriptionsNow() {
        val running = subscriptionRefreshLoop
        // The running loop is handed to the helper, and the new job takes its place in the field,
        // so startSubscriptionRefreshLoop checks the new job from then on.
        subscriptionRefreshLoop = viewModelScope.launch {
            refreshSubscriptionsNow(running, this@SybetecViewModel)
        }
    }

    fun setUiVisible(visible: Boolean) {
        uiVisible = visible
        tunnel.setUiVisible(visible)
        // Throughput is sampled only while the UI is visible and the tunnel is Connected. This
        // call starts or stops sampling to match.
        followThroughput(tunnel.snapshot.value.status == TunnelStatus.Connected)
        // Becoming visible triggers an immediate refresh instead of waiting for the next minute of
        // the loop.
        if (visible) refreshSubscriptionsNow()
    }

    // A failed fetch keeps the stored configuration and is only reported in the journal.
    internal suspend fun refreshDueSubscriptions() {
        // Nothing is fetched until the privacy notice has been accepted.
        if (!store.privacyNoticeAccepted) return
        // The schedule picks due URLs from the stored subscriptions, the configured interval and
        // the current time in seconds.
        refreshSchedule
            .due(store.subscriptions, store.autoRefreshHours, clock())
            .forEach { url ->
                if (!importing.add(url)) return@forEach
                try {
                    val profile = fetcher.fetch(url)
                    store.upsert(url, profile, clock())
                    // announce = false keeps background refreshes from logging that routing was
                    // adopted.
                    adoptPanelRouting(profile.profile.routingLink, profile.profile.title, announce = false)
                    reload()
                    log("Инфо", "Подписка автоматически обновлена")
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (_: Exception) {
                    // The failure time is recorded, so the schedule can take it into account on
                    // later passes.
                    refreshSchedule.failed(url, clock())
                    log(
                        "Внимание",
                        "Автообновление подписки не удалось; сохранена предыдущая конфигурация",
                    )
                } finally {
                    // The URL is released on every outcome, so the next pass or a manual add can
                    // fetch it.
                    importing.remove(url)
                }
            }
    }

    @OptIn(kotlin.time.ExperimentalTime::class)
    fun log(level: String, message: String) {
        val now = Instant.fromEpochSeconds(clock())
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .time
        journal.addFirst(LogEntryUi(clockLabel(now.toSecondOfDay().toLong()), level, message))
        while (journal.size > JOURNAL_CAPACITY) journal.removeLast()
        // Publishes a new list copy each time, so collectors see a new value even though the
        // journal object stays the same.
        _logs.value = LogsUiState(journal.toList())
    }

    /**
     * Formats seconds since midnight as hh:mm:ss. For example, 3725 gives 3725/3600 = 1,
     * (3725%3600)/60 = 2 and 3725%60 = 5, so "01:02:05".
     */
    private fun clockLabel(secondsOfDay: Long): String {
        fun pad(value: Long): String = value.toString().padStart(2, '0')

        val h = secondsOfDay / 3600
        val m = (secondsOfDay % 3600) / 60
        val s = secondsOfDay % 60
        return "${pad(h)}:${pad(m)}:${pad(s)}"
    }

    /**
     * Rebuilds the server list, the subscription list and the home summary from the store. Call it
     * after any change to subscriptions or selection.
     */
    private fun reload() {
        val stored = store.subscriptions
        // The last connected server is gone: system auto-connect cannot target it anymore.
        if (tunnel.systemAutoConnect?.value == true && store.lastConnectedServerKey != null && store.resolveLastConnectedNode() == null) {
            viewModelScope.launch {
                // Auto-connect is switched off in a coroutine. A failure is ignored, and the
                // message below is still shown.
                runCatching { tunnel.setSystemAutoConnect(false) }
                _settings.value = _settings.value.copy(
                    startupMessage = "Последний сервер удалён. Подключитесь к другому серверу и включите автоподключение снова.",
                )
            }
        }
        val last = store.resolveLastConnectedNode()
        _settings.value = _settings.value.copy(lastConnectedServerLabel = last?.name)
        _servers.value = _servers.value.copy(
            servers = stored.flatMap { subscription -> subscription.nodes.map { node -> node.toUi(SubscriptionStore.nodeSelectionId(subscription, node)) } },
            selectedId = store.selectedServerKey,
        )
        val subs = stored.map { it.toUi() }
        _subscriptions.value = _subscriptions.value.copy(
            subscriptions = subs,
        )
        _home.value = _home.value.copy(
            hasSubscriptions = stored.isNotEmpty(),
            selectedServer = store.resolveSelectedNode()?.let { node -> node.toUi(store.selectedServerKey ?: SubscriptionStore.nodeId(node)) },
            announce = _home.value.announce ?: stored.firstNotNullOfOrNull { it.profile.announce },
        )
    }

    /**
     * Maps a node to a list row. The id defaults to nodeId unless a selection id is given.
     */
    private fun ProxyNode.toUi(selectionId: String = SubscriptionStore.nodeId(this)) =
        ServerUi(
            id = selectionId,
            name = name,
            countryCode = countryCode,
            protocol = protocolName,
            transport = transportLabel(),
        )

    /**
     * Only VLESS nodes get a transport label, and plain TCP gets none. Every other node type falls
     * into the null branch.
     */
    private fun ProxyNode.transportLabel(): String? =
        when ((this as? ProxyNode.Vless)?.transport) {
            Transport.Tcp -> null
            is Transport.Ws -> "WS"
            is Transport.Grpc -> "gRPC"
            is Transport.Http -> "HTTP"
            is Transport.HttpUpgrade -> "HTTPUpgrade"
            is Transport.Xhttp -> "XHTTP"
            null -> null
        }

    // expiresInDays truncates toward zero and is null when under one full day remains or already
    // expired. For example, 200_000 s left gives 2, and 50_000 s gives 0, so null.
    private fun StoredSubscription.toUi(): SubscriptionUi {
        val u = profile.userInfo
        return SubscriptionUi(
            id = id,
            title = profile.title ?: hostOf(url),
            host = hostOf(url),
            nodeCount = nodes.size,
            usedBytes = u?.usedBytes,
            totalBytes = u?.totalBytes,
            expiresInDays = u?.expireEpochSeconds?.let { exp ->
                ((exp - clock()) / 86_400).toInt().takeIf { d -> d > 0 }
            },
            updatedLabel = "Обновлено ${relative(clock() - fetchedAtEpochSeconds)}",
        )
    }

    /** Хост для отображения: обрезаем токен и путь до читаемого короткого вида. */
    private fun hostOf(url: String): String {
        // Without "://" the whole string becomes the scheme, so such a value is shown as
        // "Конфигурация" followed by the whole string in upper case.
        val scheme = url.substringBefore("://").lowercase()
        return when (scheme) {
            "tt" -> "Конфигурация TrustTunnel"
            in listOf("https", "http") -> url.substringAfter("://").substringBefore('/').substringBefore('?').substringAfterLast('@')
            else -> "Конфигурация ${scheme.uppercase()}"
        }
    }

    /**
     * Whole units, truncated. For example, 59 s is "только что", 3599 s is "59 мин назад", 7200 s
     * is "2 ч назад" and 90000 s is "1 дн назад". A negative age also counts as just now.
     */
    private fun relative(ageSeconds: Long): String = when {
        ageSeconds < 60 -> "только что"
        ageSeconds < 3_600 -> "${ageSeconds / 60} мин назад"
        ageSeconds < 86_400 -> "${ageSeconds / 3_600} ч назад"
        else -> "${ageSeconds / 86_400} дн назад"
    }

    /**
     * Добавить подписку по URL.
     * [onComplete] вызывается с `true` при успехе, иначе с `false`.
     */
    fun addSubscription(url: String, onComplete: (Boolean) -> Unit = {}) {
        // A URL already being fetched, manually or by the refresh loop, is refused at once with
        // false.
        if (!importing.add(url)) {
            onComplete(false)
            return
        }
        // A stored subscription is marked by its id, a new one by its URL until it is stored.
        _subscriptions.value = _subscriptions.value.copy(refreshingId = store.subscriptions.firstOrNull { it.url == url }?.id ?: url)
        // The previous error is cleared when a new attempt starts.
        _home.value = _home.value.copy(errorText = null)
        viewModelScope.launch {
            runCatching {
                val fetched = fetcher.fetch(url)
                // Checked before upsert, because after storing there is always at least one
                // subscription.
                val isFirst = store.subscriptions.isEmpty()

                store.upsert(url, fetched, clock())
                // Restores routing from the selection, and logs adoption when the fetched routing
                // link matches the selected subscription's.
                adoptPanelRouting(fetched.profile.routingLink, fetched.profile.title)
                _subscriptions.value = _subscriptions.value.copy(refreshingId = null)
                // Объявление провайдера показываем на главном экране; если его нет — оставляем прежнее.
                val announce = fetched.profile.announce ?: _home.value.announce
                _home.value = _home.value.copy(announce = announce, errorText = null)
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
                // Only SubscriptionException messages reach the user as they are. Any other
                // failure shows the generic text.
                val human = (failure as? SubscriptionException)?.message ?: "Не удалось загрузить подписку"
                _subscriptions.value = _subscriptions.value.copy(refreshingId = null)
                _home.value = _home.value.copy(errorText = human)
                log("Ошибка", human)
                onComplete(false)
            }
            // Frees the URL for later imports after either outcome.
            importing.remove(url)
        }
    }

    /**
     * Применить маршрутизацию выбранной подписки.
     * При [announce] сообщает в лог, если правила пришли из выбранной подписки.
     */
    private fun adoptPanelRouting(routingLink: String?, title: String?, announce: Boolean = true) {
        // Routing is restored from the selection whatever was fetched, because the fetched profile
        // may belong to the selected subscription.
        restoreRoutingFromSelection()
        // Logs only when the fetched routing link is the one the selected subscription now
        // supplies.
        if (announce && routingLink != null && routingSelection.sourceSubscription?.profile?.routingLink == routingLink) {
            log("Инфо", "Маршрутизация принята из выбранной подписки")
        }
    }

    /**
     * Применить маршрутизацию и geo-источники из выбранной подписки.
     */
    private fun restoreRoutingFromSelection() {
        // Loads the selected subscription's routing into the selection and returns its panel
        // policy, or null when that subscription has none.
        val panel = routingSelection.restore()
        val sources = routingSelection.geoSources()
        // The tunnel gets the same pair of geo sources that publishRouting passes on.
        tunnel.useGeoSources(sources.first, sources.second)
        val message = panel?.let {
            // For example, a panel from a subscription titled "X" gives "Правила выбранной
            // подписки: X". Without a panel the message is null.
            val provider = routingSelection.sourceSubscription?.profile?.title?.let { ": $it" } ?: ""
            "Правила выбранной подписки$provider"
        }
        publishRouting(message)
        // The same quiet refresh check that ends publishRouting. The geoUpdating flag prevents a
        // second download.
        if (!tunnel.fetchesGeoAssets && geo.needsRefresh && !_routing.value.geoUpdating) updateGeo(quiet = true)
    }

    /**
     * Republishes the routing screen from the current selection. By default it keeps the current
     * source label and rewrites the text fields from the stored rules.
     */
    private fun publishRouting(sourceLabel: String? = _routing.value.sourceLabel, keepText: Boolean = false) {
        val rules = routingSelection.rules()
        val panel = routingSelection.panel
        // Keeps only the prefix of each geo reference, so "geosite:ru" counts as kind "geosite".
        // An empty set means no geo lists are needed.
        val geoKinds = GeoRuleSetConverter.references(rules).map { it.substringBefore(':') }.toSet()
        val geoSources = routingSelection.geoSources()
        geo.useSources(geoSources.first, geoSources.second, geoKinds)
        tunnel.useGeoSources(geoSources.first, geoSources.second)
        // The inspection is rerun only when one is already on screen and the platform supports it,
        // so the result follows the new rules.
        val snapshot = _routing.value.takeIf { platform.supportsRouteInspector && it.domainInspection != null }
        val preview = snapshot?.domainToCheck?.let {
            RouteInspector.inspect(
                domain = it,
                local = routingSelection.rules(),
                panel = routingSelection.panel?.toPolicy(geoAssetsReady = true),
                userEdited = routingSelection.editedByUser,
            )
        }
        _routing.value = _routing.value.copy(
            showRouteInspector = platform.supportsRouteInspector,
            mode = rules.mode,
            domainInspection = preview,
            directDomains = if (keepText) _routing.value.directDomains else rules.directDomains.joinToString("\n"),
            directIps = if (keepText) _routing.value.directIps else rules.directIps.joinToString("\n"),
            proxyDomains = if (keepText) _routing.value.proxyDomains else rules.proxyDomains.joinToString("\n"),
            proxyIps = if (keepText) _routing.value.proxyIps else rules.proxyIps.joinToString("\n"),
            blockDomains = if (keepText) _routing.value.blockDomains else rules.blockDomains.joinToString("\n"),
            blockIps = if (keepText) _routing.value.blockIps else rules.blockIps.joinToString("\n"),
            ruleOrderLabel = rules.orderedActions().joinToString(" → ") { routingLabel(it) },
            sourceLabel = when {
                // User edits take over the label, naming the geo source when a panel exists or
                // noting that the subscription sets no routing.
                routingSelection.editedByUser ->
                    panel?.let { "Ваши правила. Гео-источник: ${routingSelection.sourceSubscription?.profile?.title ?: "выбранная подписка"}" }
                        ?: "Ваши правила; выбранная подписка не задаёт маршрутизацию"
                else -> sourceLabel
            },
            geoReady = geo.ready,
            geoNeeded = geoKinds.isNotEmpty(),
            baseRussiaAvailable = panel == null,
            hasProviderRouting = panel != null,
            geoSourceLabel = when {
                routingSelection.usesBaseGeoSources -> "Базовый набор гео-списков"
                geoKinds.isNotEmpty() -> "Файлы выбранной подписки"
                else -> null
            },
            geoManagedByTunnel = tunnel.fetchesGeoAssets,
            editedByUser = routingSelection.editedByUser,
        )
        // A quiet geo refresh starts only when the tunnel does not download the lists itself, the
        // assets need a refresh, and no download is already running.
        if (!tunnel.fetchesGeoAssets && geo.needsRefresh && !_routing.value.geoUpdating) updateGeo(quiet = true)
    }

    private fun updateGeo(quiet: Boolean) {
        // Only one download runs at a time.
        if (_routing.value.geoUpdating) return
        // The selection is captured here, so a change during the download can be detected
        // afterwards.
        val selectedPanel = routingSelection.panel
        val sources = routingSelection.geoSources()
        // Nothing is downloaded when both sources are missing or blank. A manual request explains
        // why, and a quiet one stays silent.
        if (sources.first.isNullOrBlank() && sources.second.isNullOrBlank()) {
            if (!quiet) _routing.value = _routing.value.copy(geoMessage = "Для выбранных правил гео-списки не требуются")
            return
        }
        _routing.value = _routing.value.copy(geoUpdating = true, geoMessage = null)
        viewModelScope.launch {
            // A single missing source is passed as an empty string, so the other can still be
            // refreshed.
            val result = geo.refresh(
                sources.first.orEmpty(),
                sources.second.orEmpty(),
            )
            result.onSuccess {
                log("Инфо", "Гео-списки обновлены")
                _routing.value = _routing.value.copy(
                    geoReady = geo.ready,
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
            // If the selected panel or its geo sources changed during the download, routing is
            // restored again for the new selection.
            if (routingSelection.panel != selectedPanel || routingSelection.geoSources() != sources) restoreRoutingFromSelection()
        }
    }

    /**
     * Links that do not yield a subscription URL are ignored. Before privacy acceptance the link
     * is parked instead of fetched.
     */
    fun consumeLink(raw: String) {
        val candidate = extractSubscriptionUrl(raw) ?: return
        if (!_settings.value.privacyAccepted) pendingLink = candidate else addSubscription(candidate)
    }

    // Accepts a direct subscription link, an import link, or a link carrying
    // the subscription address as a parameter or as its last path segment.
    internal fun extractSubscriptionUrl(raw: String): String? {
        val value = raw.trim()
        if (value.startsWith("tt://?", ignoreCase = true)) return value
        // A plain https link is taken directly unless it contains "/import" anywhere.
        val candidate = if (value.startsWith("https://", ignoreCase = true) &&
            !value.contains("/import", ignoreCase = true)
        ) {
            value
        } else {
            // The url or sub parameter ends at the first '&'. Without one, the decoded last
            // path segment is tried instead.
            URL_PARAMETER.find(value)?.groupValues?.get(1)?.let(::decodePercent)
                ?: decodePercent(value.substringAfterLast('/'))
        }
        // Only https results are accepted; anything else gives null.
        return candidate?.takeIf { it.startsWith("https://", ignoreCase = true) }
    }

    private fun decodePercent(value: String): String? = percentDecode(value)

    /**
     * Reconnects only while the tunnel is up or coming up and a server is selected.
     */
    private fun reconnectIfConnected() {
        val status = tunnel.snapshot.value.status
        val active = status == TunnelStatus.Connected || status == TunnelStatus.Connecting
        if (!active) return
        val node = store.resolveSelectedNode() ?: return
        switching?.cancel()
        switching = viewModelScope.launch {
            // A failed disconnect other than cancellation is ignored, and the connect is attempted
            // anyway.
            runCatching { tunnel.disconnectAndWait() }.onFailure { error ->
                if (error is CancellationException) throw error
            }
            connectAndRemember(node)
        }
    }

    /**
     * Pending launch and switch jobs are cancelled before disconnecting, so an in-flight connect
     * cannot bring the tunnel back up.
     */
    fun disconnect() {
        startupHandled = true
        startupConnection?.cancel()
        switching?.cancel()
        tunnel.disconnect()
    }

    fun connectSelectedNode() {
        startupHandled = true
        startupConnection?.cancel()
        val node = store.resolveSelectedNode()
        // Without a selectable node the home screen shows the Failed phase and asks for a
        // subscription.
        if (node == null) {
            _home.value = _home.value.copy(phase = TunnelPhase.Failed, errorText = "Сначала добавьте подписку")
            return
        }
        switching?.cancel()
        switching = viewModelScope.launch {
            connectAndRemember(node)
        }
    }

    /**
     * Runs the launch-time connect at most once per view model.
     */
    fun connectOnLaunch() {
        if (startupHandled) return
        startupHandled = true
        connectLastSuccessfulServer()
    }

    internal fun connectLastSuccessfulServer() {
        // The launch-time connect needs the privacy notice to be accepted, and does nothing while
        // the tunnel is already up or coming up.
        if (!store.privacyNoticeAccepted) return
        if (tunnel.snapshot.value.status == TunnelStatus.Connected || tunnel.snapshot.value.status == TunnelStatus.Connecting) return
        // Kept so the selection can roll back if the launch-time connect fails.
        val previousSelection = store.selectedServerKey
        // Switches the selection to the last server that connected successfully. A failure is
        // reported by persist and stops here.
        if (!persist { store.restoreLastConnectedSelection() }) return
        val node = store.resolveLastConnectedNode() ?: return
        reload()
        restoreRoutingFromSelection()
        switching?.cancel()
        startupConnection = viewModelScope.launch {
            try {
                val connected = connectAndRemember(node, startupOnly = true)
                // A rejected launch-time connect puts back the previous selection and reloads the
                // lists and routing to match.
                if (!connected) {
                    persist { store.selectNode(previousSelection) }
                    reload()
                    restoreRoutingFromSelection()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("Внимание", "Автоподключение не удалось. Подключитесь вручную.")
            }
        }
        // Stored as the switch job too, so a later connect, disconnect or reconnect cancels it.
        switching = startupConnection
    }

    /**
     * Connects and remembers the server once the tunnel reports Connected. The key is captured
     * before connecting, so a selection change in the meantime is not remembered.
     */
    internal suspend fun connectAndRemember(node: ProxyNode, startupOnly: Boolean = false): Boolean {
        val selectedKey = store.selectedServerKey
        // Only the launch-time connect reports failure; a regular connect is confirmed via the snapshot below.
        if (startupOnly) {
            if (!tunnel.connectOnLaunch(node, policy)) return false
        } else {
            tunnel.connect(node, policy)
        }
        // Suspends until the tunnel settles on Connected or Disconnected, so intermediate states
        // never decide what gets remembered.
        val confirmed = tunnel.snapshot.first { isSettled(it) }
        // A server is remembered only when a key was selected, the tunnel settled on Connected,
        // and it reports no server key or the selected one.
        if (
            selectedKey != null &&
            confirmed.status == TunnelStatus.Connected &&
            (confirmed.connectedServerKey == null || confirmed.connectedServerKey == selectedKey)
        ) {
            if (persist { store.rememberSuccessfulConnection(selectedKey) }) {
                _settings.value = _settings.value.copy(
                    startupMessage = if (tunnel.systemAutoConnect == null) _settings.value.startupMessage else null,
                    lastConnectedServerLabel = store.resolveLastConnectedNode()?.name,
                )
            }
        } else if (
            confirmed.status == TunnelStatus.Connected &&
            confirmed.connectedServerKey != null &&
            tunnel.systemAutoConnect != null &&
            persist { store.selectNode(confirmed.connectedServerKey) }
        ) {
            reload()
            restoreRoutingFromSelection()
        }
        // False only when the launch-time connect fails; a Disconnected outcome still returns true.
        return true
    }

    /**
     * Samples once a second while connected and visible; otherwise stops and clears the rates.
     */
    fun followThroughput(connected: Boolean) {
        if (connected && uiVisible) {
            // An active job is left running, so repeated calls never stack samplers.
            if (throughput?.isActive == true) return
            // The meter is started from the tunnel's connection time, so uptime counts from the
            // real connect, not from when the screen appeared.
            meter.start(tunnel.connectedSinceMillis())
            throughput = viewModelScope.launch {
                while (true) {
                    delay(1_000)
                    val sample = meter.sample()
                    _home.value = _home.value.copy(
                        uploadRate = sample.uploadRate,
                        downloadRate = sample.downloadRate,
                        uptime = sample.uptime,
                    )
                }
            }
        } else {
            throughput?.cancel()
            throughput = null
            _home.value = _home.value.copy(uploadRate = null, downloadRate = null, uptime = null)
        }
    }

    suspend fun refreshVpnPermission() {
        // A check that throws counts as granted, so the warning is not shown on errors.
        val granted = runCatching { tunnel.hasVpnPermission() }.getOrDefault(true)
        _home.value = _home.value.copy(
            vpnPermissionNeeded = !granted,
        )
    }

    suspend fun requestVpnPermission() {
        // Unlike the check above, a request that throws counts as denied.
        val granted = runCatching { tunnel.requestVpnPermission() }.getOrDefault(false)
        _home.value = _home.value.copy(
            vpnPermissionNeeded = !granted,
        )
        log(
            if (granted) "Инфо" else "Внимание",
            if (granted) "Разрешение на VPN получено" else "Разрешение на VPN не выдано",
        )
    }

    // Measuring through an active tunnel would only show the tunnel itself.
    private fun latencyBlockedReason(): String? {
        // On platforms whose probes bypass the tunnel, latency is never blocked.
        if (platform.latencyBypassesTunnel) return null
        val status = tunnel.snapshot.value.status
        return if (status == TunnelStatus.Connected || status == TunnelStatus.Connecting)
            "Задержку видно при выключенном VPN: через туннель замер покажет сам туннель"
        else
            null
    }

    internal fun publishLatency() {
        val s = _servers.value
        // Rebuilds the server state positionally from the current rows and selection, with the
        // results mapped to the stored subscriptions and the measuring flag, block reason and
        // support flag.
        _servers.value = ServersUiState(
            s.servers, s.selectedId, latency.results.value.forSubscriptions(store),
            latency.measuring.value, latencyBlockedReason(), platform.supportsLatency
        )
    }

    private fun loadApplications() {
        // The loading flag is set to true before loading starts and back to false when the list
        // arrives.
        _apps.value = _apps.value.copy(loading = true)
        viewModelScope.launch {
            val installed = platform.installedApplications()
            // The state is read after loading finishes, so a mode change made during the load
            // survives.
            val state = _apps.value
            // Every app starts unselected, replacing the previous list and its selections.
            val apps = installed.map { (id, label) -> InstalledAppUi(id, label, false) }
            _apps.value = state.copy(apps = apps, loading = false)
        }
    }

    fun readClipboard(): String? = platform.readClipboard()

    /**
     * Runs a store change and returns true on success. Any Exception becomes an error on the home
     * screen and a journal entry, and the method returns false.
     */
    private fun persist(action: () -> Unit): Boolean {
        return try {
            action()
            true
        } catch (failure: Exception) {
            // Only SubscriptionException messages are shown as they are; anything else shows the
            // generic save error.
            val message = (failure as? SubscriptionException)?.message ?: "Не удалось сохранить настройки"
            _home.value = _home.value.copy(errorText = message)
            log("Ошибка", message)
            false
        }
    }

    fun acceptPrivacy() {
        // Written straight to the store, and then the parked link is imported.
        store.privacyNoticeAccepted = true
        _settings.value = _settings.value.copy(privacyAccepted = true)
        val link = pendingLink
        if (link != null) {
            // Cleared before the import starts, so the link is imported only once.
            pendingLink = null
            addSubscription(link)
        }
    }

    /**
     * Disconnect without waiting. Errors are swallowed, and the pending launch and switch jobs are
     * left alone.
     */
    fun shutdown() {
        runCatching { tunnel.disconnect() }
    }

    suspend fun shutdownAndWait() {
        // Marks start-up handled and cancels the pending jobs before waiting, so nothing
        // reconnects after shutdown.
        startupHandled = true
        startupConnection?.cancel()
        switching?.cancel()
        tunnel.disconnectAndWait()
    }

    /**
     * Splits text into trimmed, non-empty lines. For example, " a \n\nb" gives [a, b].
     */
    private fun String.toRules(): List<String> =
        lines().map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * Any action other than "direct" or "block" is labelled VPN.
     */
    private fun routingLabel(action: String): CharSequence {
        return when (action) {
            "direct" -> "Напрямую"
            "block" -> "Блокировка"
            else -> "VPN"
        }
    }

    private companion object {
        /**
         * Once a new entry pushes the journal past this size, the oldest entries are dropped.
         */
        const val JOURNAL_CAPACITY = 200

        // Extracts the subscription link from a `url` or `sub` query parameter.
        val URL_PARAMETER = Regex("[?&](?:url|sub)=([^&]+)")
    }
}
