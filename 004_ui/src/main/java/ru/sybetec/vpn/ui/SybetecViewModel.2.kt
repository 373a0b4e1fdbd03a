package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlin.time.Clock
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.config.ApplicationMode
import ru.sybetec.vpn.core.config.GeoAssetStore
import ru.sybetec.vpn.core.config.RouteInspector
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.subscription.RoutingSelection
import ru.sybetec.vpn.core.subscription.SubscriptionFetcher
import ru.sybetec.vpn.core.subscription.SubscriptionRefreshSchedule
import ru.sybetec.vpn.core.subscription.SubscriptionStore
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
import ru.sybetec.vpn.ui.state.LogEntryUi
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

/**
 * Holds one state flow and one action object per screen, and routes every change through the store
 * and the tunnel.
 */
class SybetecViewModel(
    private val store: SubscriptionStore,
    private val fetcher: SubscriptionFetcher,
    private val tunnel: TunnelController,
    private val platform: PlatformServices,
    private val geo: GeoAssetStore,
    private val clock: () -> Long,
) : ViewModel() {

    private val _home = MutableStateFlow(
        HomeUiState(platform.supportsRouteInspector),
    )
    val home = _home.asStateFlow()

    private val _servers = MutableStateFlow(ServersUiState())
    val servers = _servers.asStateFlow()

    private val _subscriptions = MutableStateFlow(
        SubscriptionsUiState(platform.supportsRouteInspector),
    )
    val subscriptions = _subscriptions.asStateFlow()

    private val _routing = MutableStateFlow(RoutingUiState())
    val routing = _routing.asStateFlow()

    private val _settings = MutableStateFlow(SettingsUiState())
    val settings = _settings.asStateFlow()

    private val _apps = MutableStateFlow(AppsUiState())
    val apps = _apps.asStateFlow()

    private val _logs = MutableStateFlow(LogsUiState())
    val logs = _logs.asStateFlow()

    private val routingSelection = RoutingSelection(store)
    private val journal = ArrayDeque<LogEntryUi>()
    /**
     * Rates are computed from tunnel throughput samples, timed with the system wall clock.
     */
    private val meter = ThroughputMeter(
        samples = tunnel::throughput,
        elapsed = { Clock.System.now().toEpochMilliseconds() },
    )

    private var uiVisible = true

    private val refreshSchedule = SubscriptionRefreshSchedule()

    private val importing = mutableSetOf<String>()

    /**
     * Set by a manual server choice, so a later startup connection does not override what the user
     * picked.
     */
    private var startupHandled = false
    private var startupConnection: Job? = null

    private val latency = LatencyChecker(
        scope = viewModelScope,
        onResult = { message -> log("Инфо", message) },
        probe = platform::measureLatency,
    )

    init {
        // Diagnostics are collected only when the tunnel exposes a stream. Otherwise the home
        // state keeps its initial value.
        tunnel.diagnostics?.let { stream ->
            viewModelScope.launch {
                stream.collect { diagnostics -> _home.value = _home.value.copy(diagnostics = diagnostics) }
            }
        }

        // The three availability flags all follow whether systemAutoConnect exists.
        // connectOnLaunchEnabled also needs the stored preference.
        _settings.value = SettingsUiState(
            autoConnectAvailable = tunnel.systemAutoConnect != null,
            autoConnectAfterBootAvailable = tunnel.systemAutoConnect != null,
            connectOnLaunchAvailable = tunnel.systemAutoConnect != null,
            autoConnectEnabled = tunnel.systemAutoConnect?.value == true,
            connectOnLaunchEnabled = tunnel.systemAutoConnect != null &&
                store.iosConnectOnLaunch,
            dpiFragmentEnabled = store.dpiFragment,
            darkTheme = store.darkTheme,
            autoRefreshHours = store.autoRefreshHours,
            userAgentOverride = store.userAgentOverride,
            appStoreUpdatesUrl = platform.appStoreUpdatesUrl,
            hwid = store.hwid(),
            appVersion = platform.appVersion,
            coreVersion = tunnel.coreVersion() ?: "",
            helper = tunnel.helperState(),
            privacyNoticeAccepted = store.privacyNoticeAccepted,
            lastConnectedServerName = store.resolveLastConnectedNode()?.name,
        )

        // Started only after the settings state above is built, so each collected value is copied
        // into that state instead of being overwritten by the full assignment.
        tunnel.systemKillSwitch?.let { state ->
            viewModelScope.launch {
                state.collect { enabled -> _settings.value = _settings.value.copy(desktopKillSwitch = enabled) }
            }
        }
        tunnel.systemAutoConnect?.let { automatic ->
            viewModelScope.launch {
                automatic.collect { enabled -> _settings.value = _settings.value.copy(autoConnectEnabled = enabled) }
            }
        }

        // Пустой User-Agent означает «по умолчанию».
        fetcher.userAgentOverride = store.userAgentOverride.takeIf { it.isNotBlank() }

        // Both collectors republish, so the server list reflects measurement progress as well as
        // finished results.
        viewModelScope.launch {
            latency.results.collect { publishLatency() }
        }
        viewModelScope.launch {
            latency.measuring.collect { publishLatency() }
        }
        viewModelScope.launch {
            tunnel.snapshot.collect { snapshot -> onSnapshot(snapshot) }
        }

        // Selection and routing are restored before the refresh loop starts and before
        // connect-on-launch, so the launch connection uses the restored node.
        reload()
        restoreRoutingFromSelection()
        startSubscriptionRefreshLoop()
        // This is the same condition that sets connectOnLaunchEnabled above.
        if (tunnel.systemAutoConnect != null && store.iosConnectOnLaunch) {
            connectOnLaunch()
        }
    }

    val homeActions = object : HomeActions {
        override fun onToggleConnection() {
            // Connecting counts as connected, so a tap during an attempt disconnects instead of
            // starting a second connection.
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

        override fun onGrantVpnPermission() {
            viewModelScope.launch {
                requestVpnPermission()
            }
        }
    }

    private var switching: Job? = null

    val serverActions = object : ServersActions {
        override fun onCheckLatency() {
            // Probes every node of every subscription. Otherwise it only republishes the current
            // latency state and starts no probes.
            if (platform.supportsLatency && latencyBlockedReason() == null) {
                latency.measure(store.subscriptions.flatMap { it.nodes })
            } else {
                publishLatency()
            }
        }
        override fun onSelectFastest() {
            latency.fastest()?.let { onSelect(it) }
        }
        override fun onSelect(id: String) {
            // Ручной выбор отменяет подключение при запуске.
            startupHandled = true
            startupConnection?.cancel()

            // Captured before persisting, so a re-tap on the node that is already selected can be
            // told apart from a real change.
            val changedFrom = store.selectedServerKey
            // A failed write stops here. Nothing is reloaded and no switch happens.
            if (!persist { store.selectNode(id) }) return

            reload()
            restoreRoutingFromSelection()

            // Переключаем соединение, только если выбор сменился, а туннель поднят или поднимается.
            val active = tunnel.snapshot.value.status
            val picked = store.resolveSelectedNode() ?: return
            val alreadyChosen = store.selectedServerKey == changedFrom
            // Connecting counts as active, so a selection made during a connection attempt also
            // switches to the new node.
            if (alreadyChosen || (active != TunnelStatus.Connected && active != TunnelStatus.Connecting)) return

            log("Инфо", "Переключение на «${picked.name}»")
            // Only one switch runs at a time. A newer selection cancels the switch still in
            // flight.
            switching?.cancel()
            switching = viewModelScope.launch { switchToNode(picked) }
        }
    }

    val subscriptionActions = object : SubscriptionsActions {
        override fun onAdd() {}

        override fun onRefresh(id: String) {
            // A refresh re-adds the stored URL. An unknown id does nothing.
            store.subscriptions.firstOrNull { it.id == id }?.let { addSubscription(it.url) }
        }

        override fun onDelete(id: String) {
            // An unknown id does nothing.
            val target = store.subscriptions.firstOrNull { it.id == id } ?: return

            // Подписка, через которую идёт соединение, сначала отключается.
            val dropsLiveTunnel = tunnel.snapshot.value.status != TunnelStatus.Disconnected &&
                store.resolveSelectedSubscription()?.id == target.id
            // The disconnect happens before the removal. If persisting the removal then fails, the
            // tunnel stays disconnected.
            if (dropsLiveTunnel) tunnel.disconnect()

            if (!persist { store.remove(id) }) return

            restoreRoutingFromSelection()
            // Объявление берём из оставшихся подписок.
            _home.value = _home.value.copy(
                announce = store.subscriptions.firstNotNullOfOrNull { it.profile.announce },
                error = null,
            )
            reload()

            val title = target.profile.title ?: target.url.substringAfter("://").substringBefore('/')
            log("Инфо", "Подписка удалена: $title")
        }

        override fun onOpen(id: String) {
            if (!platform.mayOpenPanelPage) return
            store.subscriptions.firstOrNull { it.id == id }
                ?.profile?.webPageUrl
                ?.let(platform::openUrl)
        }
    }

    val routingActions = object : RoutingActions {
        override fun onDomainToCheckChange(value: String) {
            if (!platform.supportsRouteInspector) return
            // The old inspection is cleared so a result is never shown next to a domain it was not
            // computed for.
            _routing.value = _routing.value.copy(domainToCheck = value, inspection = null)
        }

        override fun onInspectDomain() {
            if (!platform.supportsRouteInspector) return
            // Inspects the locally stored rules together with the panel policy, and passes whether
            // the user has edited them.
            _routing.value = _routing.value.copy(
                inspection = RouteInspector.inspect(
                    domain = _routing.value.domainToCheck,
                    local = routingSelection.rules(),
                    panel = routingSelection.panel?.toPolicy(canBypassLan = true),
                    userEdited = routingSelection.editedByUser,
                ),
            )
        }

        override fun onModeChange(mode: RoutingMode) {
            if (!persist {
                    routingSelection.edit { current -> current.copy(mode = mode) }
                }) return
            publishRouting(apply = true)
        }

        override fun onDirectDomainsChange(value: String) {
            // The field text is updated only after the parsed rules are persisted. A failed write
            // leaves the previous text in place.
            if (!persist {
                    routingSelection.edit { it.copy(directDomains = value.toRules()) }
                }) return
            _routing.value = _routing.value.copy(directDomains = value)
            publishRouting(apply = true)
        }

        override fun onDirectIpsChange(value: String) {
            if (!persist {
                    routingSelection.edit { it.copy(directIps = value.toRules()) }
                }) return
            _routing.value = _routing.value.copy(directIps = value)
            publishRouting(apply = true)
        }

        override fun onProxyDomainsChange(value: String) =
            editRuleText({ it.copy(proxyDomains = value.toRules()) }) { it.copy(proxyDomains = value) }
        override fun onProxyIpsChange(value: String) =
            editRuleText({ it.copy(proxyIps = value.toRules()) }) { it.copy(proxyIps = value) }
        override fun onBlockDomainsChange(value: String) =
            editRuleText({ it.copy(blockedDomains = value.toRules()) }) { it.copy(blockDomains = value) }
        override fun onBlockIpsChange(value: String) =
            editRuleText({ it.copy(blockedIps = value.toRules()) }) { it.copy(blockIps = value) }

        // Сохраняет правило, обновляет текст поля и публикует маршрутизацию.
        private fun editRuleText(
            change: (RoutingPolicy) -> RoutingPolicy,
            text: (RoutingUiState) -> RoutingUiState,
        ) {
            if (!persist { routingSelection.edit(change) }) return
            _routing.value = text(_routing.value)
            publishRouting(apply = true)
        }

        override fun onResetToPanel() {
            // Unlike the edits, this publishes without apply = true.
            if (!persist { routingSelection.resetToPanel() }) return
            publishRouting()
            log("Инфо", "Маршрутизация сброшена к настройкам подписки")
        }

        override fun onUpdateGeo() {
            // Если списки качает сам туннель, вместо загрузки показываем пояснение.
            if (tunnel.fetchesGeoAssets) {
                _routing.value = _routing.value.copy(
                    geoStatus = "Списки скачивает и обновляет сам туннель при подключении",
                )
                return
            }
            // Uses an existing download when it is still current, because force is false.
            updateGeo(force = false)
        }
    }

    val settingsActions = object : SettingsActions {
        override fun onDesktopKillSwitchChange(enabled: Boolean) {
            val current = _settings.value
            // Ignored while the kill switch state is unknown (null) or a change is pending. The
            // busy flag is set before launching, so repeated taps are dropped.
            if (current.desktopKillSwitch == null || current.killSwitchBusy) return
            _settings.value = current.copy(killSwitchBusy = true, killSwitchUnverified = null)
            viewModelScope.launch { applyDesktopKillSwitch(enabled) }
        }

        override fun onAutoConnectAfterBootChange(enabled: Boolean) {
            val current = _settings.value
            // Ignored while a change is pending. The busy flag set here blocks a second request
            // until this one is applied.
            if (tunnel.systemAutoConnect == null || current.startupBusy) return
            _settings.value = current.copy(startupBusy = true, startupError = null)
            viewModelScope.launch { applyAutoConnectAfterBoot(enabled) }
        }

        override fun onAutoConnectOnLaunchChange(enabled: Boolean) {
            if (tunnel.systemAutoConnect == null) return
            // The preference is persisted before the state changes. Turning it off also cancels a
            // startup connection that is still pending.
            if (!persist { store.iosConnectOnLaunch = enabled }) return

            _settings.value = _settings.value.copy(connectOnLaunchEnabled = enabled)
            if (!enabled) startupConnection?.cancel()
        }

        override fun onDpiFragmentChange(enabled: Boolean) {
            // Reconnects an active tunnel so the new fragment setting takes effect.
            if (!persist { store.dpiFragment = enabled }) return
            _settings.value = _settings.value.copy(dpiFragmentEnabled = enabled)
            reconnectIfConnected()
        }

        override fun onCheckUpdates() {
            platform.appStoreUpdatesUrl?.let(platform::openUrl)
        }

        override fun onThemeChange(dark: Boolean) {
            store.darkTheme = dark
            _settings.value = _settings.value.copy(darkTheme = dark)
        }

        override fun onAutoRefreshChange(hours: Int) {
            store.autoRefreshHours = hours
            _settings.value = _settings.value.copy(autoRefreshHours = hours)
        }

        override fun onResetHwid() {
            // The new identifier is handed to the fetcher so later subscription requests send it.
            val hwid = store.resetHwid()
            fetcher.updateDeviceHwid(hwid)
            _settings.value = _settings.value.copy(hwid = hwid)
            log("Внимание", "Идентификатор устройства сброшен")
        }

        override fun onUserAgentChange(value: String) {
            // Длина ограничена, переводы строк в заголовок не пускаем.
            if (value.length > 512 || '\r' in value || '\n' in value) return
            store.userAgentOverride = value
            // The store keeps the raw text, including a blank one. The fetcher gets null for
            // blank, which means default.
            fetcher.userAgentOverride = value.takeIf { it.isNotBlank() }
            _settings.value = _settings.value.copy(userAgentOverride = value)
        }

        override fun onInstallHelper() {
            _settings.value = _settings.value.copy(helperBusy = true, helperError = null)
            viewModelScope.launch { installHelper() }
        }

        override fun onOpenLoginItems() = tunnel.openLoginItems()
    }

    val logsActions = object : LogsActions {
        override fun onCopy() {
            // One entry per line, in the form "time level: message".
            platform.copyToClipboard(
                _logs.value.entries.joinToString("\n") { "${it.time} ${it.level}: ${it.message}" },
            )
        }

        override fun onClear() {
            journal.clear()
            // Replaces the whole logs state along with the journal, not only the entries.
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
        override fun onModeChange(mode: ApplicationMode) {
            _apps.value = _apps.value.copy(mode = mode)
            // Список приложений загружаем при первом выходе из режима «все».
            if (mode != ApplicationMode.All && _apps.value.apps.isEmpty()) {
                loadApplications()
            }
        }

        override fun onToggleApp(packageName: String) {
            _apps.value = _apps.value.copy(
                apps = _apps.value.apps.map {
                    // Flips only the matching package. An unknown name leaves the list unchanged.
                    if (it.packageName == packageName) it.copy(selected = !it.selected) else it
                },
            )
        }
    }
}
