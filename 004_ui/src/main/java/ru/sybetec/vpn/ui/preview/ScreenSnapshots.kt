/*
 * Renders the app's screens to PNG files off-device with Compose's ImageComposeScene, using fixed
 * demo states and do-nothing action handlers in place of live data. main checks for the startup,
 * geo and apps flags in that order, and the first one found renders only its own set and returns;
 * with none, a full set of app screens is rendered. Each frame builds one scene, renders a single
 * image, encodes it as PNG, writes it to the output directory and closes the scene in a finally
 * block. Demo sets up a Navigator so the requested route is showing, then hands SybetecApp the
 * states built by the private factories below.
 */
package ru.sybetec.vpn.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import java.io.File
import org.jetbrains.skia.EncodedImageFormat
import ru.sybetec.vpn.core.config.ApplicationMode
import ru.sybetec.vpn.core.config.RouteInspector
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.NodeLabel
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme
import ru.sybetec.vpn.ui.SybetecApp
import ru.sybetec.vpn.ui.AppActions
import ru.sybetec.vpn.ui.nav.Navigator
import ru.sybetec.vpn.ui.nav.Route
import ru.sybetec.vpn.ui.screen.AboutActions
import ru.sybetec.vpn.ui.screen.AppsActions
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.screen.LogsActions
import ru.sybetec.vpn.ui.screen.RoutingActions
import ru.sybetec.vpn.ui.screen.ServersActions
import ru.sybetec.vpn.ui.screen.SettingsActions
import ru.sybetec.vpn.ui.screen.SettingsScreen
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.state.AppsUiState
import ru.sybetec.vpn.ui.state.HelperStateUi
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.InstalledAppUi
import ru.sybetec.vpn.ui.state.LatencyUi
import ru.sybetec.vpn.ui.state.LogEntryUi
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.StartupStage
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * Рендерит экраны приложения в PNG без Android-устройства. Первый аргумент — каталог
 * для снимков (по умолчанию `build/screens`); флаги `--startup-only`, `--geo-only` и
 * `--apps-only` ограничивают набор кадров.
 */
fun main(args: Array<String>) {
    // mkdirs creates any missing parents, and its result is ignored, so an existing directory is
    // reused as is.
    val outputDirectory = File(args.firstOrNull() ?: "build/screens").also { it.mkdirs() }
    // Sizes are in points and the scene runs at density 2, so pixels double: 375 to 812 gives a
    // 750×1624 image. fontScale 2f enlarges text only, not layout sizes.
    if ("--startup-only" in args) {
        listOf(
            SizedPreview("ios-startup-off", 375 to 812, 1f, true),
            SizedPreview("ios-startup-on", 375 to 812, 1f, true),
            SizedPreview("ios-startup-light", 375 to 812, 1f, false),
            SizedPreview("ios-startup-large-text", 375 to 812, 2f, false),
            SizedPreview("ios-startup-landscape", 812 to 375, 1f, true),
        ).forEach { (name, size, fontScale, dark) ->
            val scene = ImageComposeScene(
                width = size.first * 2,
                height = size.second * 2,
                density = Density(density = 2f, fontScale = fontScale),
            ) {
                SybetecTheme(darkTheme = dark) {
                    Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) {
                        // Rendered on its own, outside SybetecApp, so no app navigation is drawn.
                        // autoConnectOnLaunch and startupNeedsApproval are false only for
                        // "ios-startup-off" and true for the other four frames.
                        SettingsScreen(
                            state = SettingsUiState(
                                startupSupported = true,
                                launchAtLogin = true,
                                autoConnectOnLaunch =
                                    name != "ios-startup-off",
                                startupNeedsApproval =
                                    name != "ios-startup-off",
                                lastConnectedServerLabel = "Финляндия 1",
                                darkTheme = dark,
                                appStoreUpdatesUrl = "https://apps.apple.com/app/id0000000000",
                            ),
                            actions = noopActions.settings,
                            onBack = {},
                        )
                    }
                }
            }
            // encodeToData can return null, and !! turns that into an exception. The finally block
            // still closes the scene before the exception stops the remaining frames.
            try {
                File(outputDirectory, "$name.png")
                    .writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
            } finally {
                scene.close()
            }
        }
        // Returning here keeps the default screen set from being rendered as well.
        return
    }
    // The fixed 750×1624 pixel canvas equals 375×812 points at density 2. When geoFailed is set,
    // the stage is Idle, there is no progress value and the failure text is shown. Otherwise the
    // stage is Geo with progress 0.42, which matches the 42% in the detail text.
    if ("--geo-only" in args) {
        listOf(
            GeoPreview("geo-progress", 1f, true, false),
            GeoPreview("geo-progress-large-font", 1.6f, false, false),
            GeoPreview("geo-unavailable", 1f, true, true),
        ).forEach { (name, fontScale, isDark, geoFailed) ->
            val scene = ImageComposeScene(
                width = 750,
                height = 1_624,
                density = Density(density = 2f, fontScale = fontScale),
            ) {
                SybetecTheme(darkTheme = isDark) {
                    Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) {
                        // Because homeState is passed, Demo uses it in place of its own choice, so
                        // emptyHome has no effect on what this home screen shows.
                        Demo(
                            route = Route.Home,
                            emptyHome = false,
                            homeState = connectedHome().copy(
                                phase = TunnelPhase.Connected,
                                stage = if (geoFailed) StartupStage.Idle else StartupStage.Geo,
                                downloadProgress = if (geoFailed) null else 0.42f,
                                connectionDetail = if (geoFailed) {
                                    "Не удалось обновить правила. VPN работает с сохранёнными списками."
                                } else {
                                    "Обновляем списки адресов · 3,2 МБ · 42%"
                                },
                            ),
                        )
                    }
                }
            }
            try {
                File(outputDirectory, "$name.png")
                    .writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
            } finally {
                scene.close()
            }
        }
        return
    }
    // Goes through Demo, so the apps screen renders inside the full app shell, with navigation set
    // up for Route.Apps and the default demoApps list.
    if ("--apps-only" in args) {
        listOf(
            SizedPreview("apps-small", 375 to 812, 1f, true),
            SizedPreview("apps-large-font", 375 to 812, 2f, false),
            SizedPreview("apps-landscape", 812 to 375, 1f, true),
        ).forEach { (name, size, fontScale, dark) ->
            val scene = ImageComposeScene(
                width = size.first * 2,
                height = size.second * 2,
                density = Density(density = 2f, fontScale = fontScale),
            ) { SybetecTheme(darkTheme = dark) { Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) { Demo(route = Route.Apps, emptyHome = false) } } }
            try {
                File(outputDirectory, "$name.png")
                    .writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
            } finally {
                scene.close()
            }
        }
        return
    }
    // Names become file names. "privacy" reuses Route.Home and differs only in the privacy flag
    // that Demo receives.
    val screens = listOf(
        "home-empty" to Route.Home,
        "home-connected" to Route.Home,
        "servers" to Route.Servers,
        "subscriptions" to Route.Subscriptions,
        "more" to Route.More,
        "routing" to Route.Routing,
        "apps" to Route.Apps,
        "settings" to Route.Settings,
        "logs" to Route.Logs,
        "about" to Route.About,
        "privacy" to Route.Home,
    )
    // index + 1 gives a 1-based prefix, so the files sort in list order, from "1-home-empty.png"
    // to "11-privacy.png".
    screens.forEachIndexed { index, (name, route) ->
        val empty = name == "home-empty"
        // 780×1688 pixels at density 2 is 390×844 dp. Every frame here uses the dark theme and the
        // default font scale.
        val scene = ImageComposeScene(width = 780, height = 1_688, density = Density(density = 2f)) {
            SybetecTheme(darkTheme = true) { Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) { Demo(route, empty, name == "privacy") } }
        }
        val target = File(outputDirectory, "${index + 1}-$name.png")
        try {
            target.writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        } finally {
            scene.close()
        }
        // Only this default set prints the path of each file it writes.
        println("написано: ${target.absolutePath}")
    }
}

/**
 * NodeLabel.parse supplies the display name and country code, and the raw label becomes the id.
 * Ids are therefore distinct only while raw labels are, and the latency map in demoServers is
 * keyed by them.
 */
private fun node(raw: String, protocol: String, transport: String?): ServerUi {
    val label = NodeLabel.parse(raw)
    return ServerUi(
        id = raw,
        name = label.displayName,
        countryCode = label.countryCode,
        protocol = protocol,
        transport = transport,
    )
}

/**
 * Builds the whole app shell from demo data. route picks the screen, and emptyHome and homeState
 * pick the home variant.
 */
@Composable
internal fun Demo(
    route: Route,
    emptyHome: Boolean,
    privacyNotice: Boolean = false,
    appState: AppsUiState = demoApps(),
    homeState: HomeUiState? = null,
) {
    // A Primary route other than Home is selected as a tab, while Home gets no tab call. Any other
    // route is pushed on top of the More tab, so it renders as a nested screen under More.
    val navigator = Navigator()
    if (route is Route.Primary) {
        if (route != Route.Home) navigator.selectTab(route)
    } else {
        navigator.selectTab(Route.More)
        navigator.push(route)
    }
    // homeState wins when given; otherwise emptyHome chooses between the two factories.
    // privacyAccepted is the inverse of privacyNotice, so only the "privacy" frame sees it as not
    // accepted.
    SybetecApp(
        home = homeState ?: if (emptyHome) emptyHome() else connectedHome(),
        servers = demoServers(),
        subscriptions = demoSubscriptions(),
        actions = noopActions,
        navigator = navigator,
        routing = demoRouting(),
        settings = demoSettings().copy(privacyAccepted = !privacyNotice),
        logs = demoLogs(),
        apps = appState,
        supportUrl = "https://t.me/demo_support",
    )
}

/**
 * Every callback returns Unit and does nothing, so rendered frames never change state. One
 * instance is shared by all frames, and its settings part is also passed straight to
 * SettingsScreen in the startup set.
 */
private val noopActions: AppActions = AppActions(
    home = object : HomeActions {
        override fun onToggleConnection() = Unit
        override fun onOpenServers() = Unit
        override fun onAddSubscription() = Unit
        override fun onDismissAnnounce() = Unit
    },
    servers = object : ServersActions {
        override fun onSelect(id: String) = Unit
    },
    subscriptions = object : SubscriptionsActions {
        override fun onAdd() = Unit
        override fun onRefresh(id: String) = Unit
        override fun onOpen(id: String) = Unit
        override fun onDelete(id: String) = Unit
    },
    routing = object : RoutingActions {
        override fun onModeChange(mode: RoutingMode) = Unit
        override fun onDirectDomainsChange(value: String) = Unit
        override fun onDirectIpsChange(value: String) = Unit
        override fun onUpdateGeo() = Unit
    },
    settings = object : SettingsActions {
        override fun onThemeChange(dark: Boolean) = Unit
        override fun onAutoRefreshChange(hours: Int) = Unit
        override fun onResetHwid() = Unit
        override fun onUserAgentChange(value: String) = Unit
    },
    logs = object : LogsActions {
        override fun onCopy() = Unit
        override fun onClear() = Unit
    },
    about = object : AboutActions {
        override fun onOpenUrl(url: String) = Unit
    },
    apps = object : AppsActions {
        override fun onModeChange(mode: ApplicationMode) = Unit
        override fun onToggleApp(packageName: String) = Unit
    },
)

/**
 * Only hasSubscriptions is set; every other field keeps its HomeUiState default.
 */
private fun emptyHome() = HomeUiState(
    hasSubscriptions = false,
)

/**
 * selectedServer is the first demo node, the same one demoServers marks as selectedId, so home and
 * the server list agree. Rates and uptime are passed as ready-made text, not numbers.
 */
private fun connectedHome() = HomeUiState(
    phase = TunnelPhase.Connected,
    downloadRate = "1,8 МБ/с",
    uploadRate = "12,4 МБ/с",
    uptime = "01:24:09",
    selectedServer = demoNodes.first(),
    hasSubscriptions = true,
)

/**
 * Order matters: the first entry is the selected server, and each index picks that node's latency
 * sample in demoServers.
 */
private val demoNodes = listOf(
    node("🇳🇱 Амстердам-1", "VLESS", "XHTTP"),
    node("🇩🇪 Франкфурт-2", "VLESS", "Reality"),
    node("🇫🇮 Хельсинки", "VLESS", "XHTTP"),
    node("🇸🇪 Стокгольм", "Trojan", "WS"),
    node("🇱🇻 Рига", "VLESS", "Reality"),
    node("🇫🇷 Париж", "VMess", "gRPC"),
    node("🇺🇸 Нью-Йорк", "Hysteria2", null),
    node("Резервный узел", "VLESS", "WS"),
)

/**
 * Eight samples for eight nodes, so index % samples.size maps each node to its own sample. For
 * example, index 1 gets 41 ms. The Hysteria2 node at index 6 gets UdpOnly instead of its NoAnswer
 * sample.
 */
private fun demoServers(): ServersUiState {
    val samples = listOf(
        LatencyUi.Millis(84),
        LatencyUi.Millis(41),
        LatencyUi.Millis(63),
        LatencyUi.Millis(118),
        LatencyUi.Millis(57),
        LatencyUi.Millis(212),
        LatencyUi.NoAnswer,
        LatencyUi.Millis(340),
    )
    return ServersUiState(
        servers = demoNodes,
        selectedId = demoNodes.first().id,
        latency = demoNodes.mapIndexed { index, node ->
            node.id to if (node.protocol == "Hysteria2") LatencyUi.UdpOnly
            else samples[index % samples.size]
        }.toMap(),
    )
}

/**
 * The Long literals keep the sizes from overflowing Int: 50 × 1,073,741,824 = 53,687,091,200,
 * which is above 2,147,483,647. The second subscription has no total, only a used amount.
 */
private fun demoSubscriptions() = SubscriptionsUiState(
    subscriptions = listOf(
        SubscriptionUi(
            id = "1", title = "DEMO APP", host = "panel.example",
            nodeCount = 8, usedBytes = 12L * 1024 * 1024 * 1024,
            totalBytes = 50L * 1024 * 1024 * 1024, expiresInDays = 23,
            updatedLabel = "Обновлено 12 мин назад",
        ),
        SubscriptionUi(
            id = "2", title = "DEMO VIP", host = "panel.example",
            nodeCount = 14, usedBytes = 4L * 1024 * 1024 * 1024,
            totalBytes = null, expiresInDays = 112,
            updatedLabel = "Обновлено 2 ч назад", isVip = true,
        ),
    ),
)

private fun demoRouting(): RoutingUiState {
    // The policy holds only "domain:ru", while the directDomains text below lists four entries.
    // The inspection result comes from the policy, not from that text, and userEdited is false.
    val policy = RoutingPolicy(
        mode = RoutingMode.RussiaDirect,
        directDomains = listOf("domain:ru"),
    )
    // The same policy is passed as both local and panel, and the route report is computed
    // from it for example.ru.
    return RoutingUiState(
        mode = RoutingMode.RussiaDirect,
        domainToCheck = "example.ru",
        domainInspection = RouteInspector.inspect(
            domain = "example.ru",
            local = policy,
            panel = policy,
            userEdited = false,
        ),
        directDomains = "domain:ru\ndomain:xn--p1ai\ndomain:su\ndomain:moscow",
        directIps = "geoip:ru\n10.0.0.0/8\n192.168.0.0/16",
        sourceLabel = "Списки получены из подписки lists.example",
        hasProviderRouting = true,
    )
}

/**
 * privacyAccepted here is always replaced by Demo through copy. helper is NeedsApproval in every
 * frame that uses these settings.
 */
private fun demoSettings(): SettingsUiState = SettingsUiState(
    darkTheme = true,
    autoRefreshHours = 2,
    hwid = "kQ3nR7vX2pLm8sT4wY6zA1bC5dE9fG0hJ2kL4mN6oP8",
    coreVersion = "Xray 25.9.11",
    appVersion = "1.0.0",
    privacyAccepted = true,
    helper = HelperStateUi.NeedsApproval,
)

/**
 * Entries are listed newest first by their time stamps. Two share the same second, and their order
 * follows the list.
 */
private fun demoLogs(): LogsUiState = LogsUiState(
    entries = listOf(
        LogEntryUi("21:24:14", "Инфо", "tun поднят, узел «Нидерланды VIP»"),
        LogEntryUi("21:24:14", "Инфо", "ядро Xray запущено"),
        LogEntryUi("21:23:58", "Инфо", "подписка обновлена: 12 серверов"),
        LogEntryUi("21:21:02", "Внимание", "сервер подписки ответил не сразу"),
    ),
)

/**
 * Демо-список приложений для снимков.
 */
internal fun demoApps(): AppsUiState = AppsUiState(
    mode = ApplicationMode.Bypass,
    apps = listOf(
        InstalledAppUi("ru.sberbankmobile", "СберБанк Онлайн", true),
        InstalledAppUi("ru.yandex.taxi", "Яндекс Go", true),
        InstalledAppUi("com.vkontakte.android", "ВКонтакте", false),
        InstalledAppUi("org.telegram.messenger", "Telegram", false),
    ),
)
