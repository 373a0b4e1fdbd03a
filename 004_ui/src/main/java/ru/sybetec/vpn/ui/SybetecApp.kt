/*
 * Builds the app's root screen. A privacy consent screen is shown until settings report
 * acceptance. After that, a route host sits above a bottom tab bar, with an optional update sheet
 * and a locally controlled add-subscription sheet drawn on top. Navigation state lives in
 * `Navigator`: `current` picks the screen, `tab` picks the highlighted tab, and screens call
 * `push`, `pop` or `selectTab`. Callbacks from `AppActions` are passed through, and a few are
 * intercepted locally to open the sheet or switch tabs.
 */
package ru.sybetec.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.nav.Navigator
import ru.sybetec.vpn.ui.nav.Route
import ru.sybetec.vpn.ui.nav.primaryRoutes
import ru.sybetec.vpn.ui.screen.AboutScreen
import ru.sybetec.vpn.ui.screen.AddSubscriptionSheet
import ru.sybetec.vpn.ui.screen.AppsScreen
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.screen.HomeScreen
import ru.sybetec.vpn.ui.screen.LogsScreen
import ru.sybetec.vpn.ui.screen.MoreActions
import ru.sybetec.vpn.ui.screen.MoreScreen
import ru.sybetec.vpn.ui.screen.PrivacyNoticeScreen
import ru.sybetec.vpn.ui.screen.RoutingScreen
import ru.sybetec.vpn.ui.screen.ServersScreen
import ru.sybetec.vpn.ui.screen.SettingsScreen
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.screen.SubscriptionsScreen
import ru.sybetec.vpn.ui.screen.UpdateSheet
import ru.sybetec.vpn.ui.state.AppsUiState
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.LogsUiState
import ru.sybetec.vpn.ui.state.RoutingUiState
import ru.sybetec.vpn.ui.state.ServersUiState
import ru.sybetec.vpn.ui.state.SettingsUiState
import ru.sybetec.vpn.ui.state.SubscriptionsUiState
import ru.sybetec.vpn.ui.state.UpdateUi

/**
 * Корень приложения: до принятия политики — экран согласия; затем хост текущего маршрута
 * с нижней навигацией, модальный лист обновления (если есть [update]) и лист добавления подписки.
 * Если [AppActions.apps] == null, маршрут «Приложения» показывает заглушку.
 */
@Composable
fun SybetecApp(
    home: HomeUiState,
    servers: ServersUiState,
    subscriptions: SubscriptionsUiState,
    actions: AppActions,
    modifier: Modifier = Modifier,
    navigator: Navigator = remember { Navigator() },
    routing: RoutingUiState = RoutingUiState(),
    settings: SettingsUiState = SettingsUiState(),
    logs: LogsUiState = LogsUiState(),
    apps: AppsUiState = AppsUiState(),
    supportUrl: String? = null,
    update: UpdateUi? = null,
) {
    val c = Sybetec.colors
    // Declared before the privacy gate, so the sheet flag is remembered even while the consent
    // screen is shown.
    var showAdd by remember { mutableStateOf(false) }
    // The early return skips the whole host, so there is no bottom bar, update sheet or add sheet
    // until privacy is accepted.
    if (!settings.privacyAccepted) {
        PrivacyNoticeScreen(
            onAccept = actions.onAcceptPrivacy,
            onOpenPolicy = { actions.about.onOpenUrl("https://vpn-app.example/legal/privacy/") },
            modifier = modifier,
            onOpenSupport = { actions.about.onOpenUrl("https://vpn-app.example/support") },
        )
        return
    }
    // Delegates every `HomeActions` call to `actions.home` except two. Adding a subscription opens
    // the local sheet instead of reaching the caller, and opening servers switches to the Servers
    // tab. The wrapper is rebuilt only when the `actions.home` instance changes.
    val homeActions = remember(actions.home) {
        object : HomeActions by actions.home {
            override fun onAddSubscription() { showAdd = true }
            override fun onOpenServers() { navigator.selectTab(Route.Servers) }
        }
    }
    // Same interception for the subscriptions screen: its add button opens the shared local sheet.
    val subscriptionActions = remember(actions.subscriptions) {
        object : SubscriptionsActions by actions.subscriptions {
            override fun onAdd() { showAdd = true }
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.ink),
    ) {
        // `weight(1f)` gives the host all height left over after the bottom bar. Only the host
        // applies status-bar padding, because the bar handles the navigation-bar inset itself.
        Box(
            modifier = Modifier
                .weight(1f)
                .statusBarsPadding(),
        ) {
            // The screen is chosen from `navigator.current`, while the bottom bar highlights
            // `navigator.tab`, so the two may differ.
            when (navigator.current) {
                Route.Home -> HomeScreen(state = home, actions = homeActions)
                Route.Servers -> ServersScreen(state = servers, actions = actions.servers)
                Route.Subscriptions -> SubscriptionsScreen(state = subscriptions, actions = subscriptionActions)
                Route.More -> MoreScreen(
                    actions = object : MoreActions {
                        // Entries on the More screen are pushed onto the navigator, and the opened
                        // screens use `pop` to go back.
                        override fun onOpen(route: Route) = navigator.push(route)
                    },
                    // Краткая сводка режима маршрутизации для пункта «Ещё».
                    routingSummary = when (routing.mode) {
                        RoutingMode.All -> "Весь трафик"
                        // `baseRussiaAvailable` takes precedence over `editedByUser`. For example,
                        // with false and true the label is the user-exceptions text, and with
                        // false and false it is the subscription-rules text.
                        RoutingMode.RussiaDirect ->
                            if (routing.baseRussiaAvailable) "Россия напрямую"
                            else if (routing.editedByUser) "Мои исключения"
                            else "Правила подписки"
                        RoutingMode.Manual -> "Выборочно через VPN"
                    },
                    showApps = actions.apps != null,
                    versionName = settings.appVersion.ifBlank { "1.0.0" },
                    coreVersion = settings.coreVersion,
                    updatesSupported = settings.updatesSupported,
                    storeUpdates = settings.appStoreUpdatesUrl != null,
                    checkingUpdates = settings.checkingUpdates,
                    updateStatus = settings.updateStatus,
                    onCheckUpdates = actions.settings::onCheckUpdates,
                )
                Route.Routing -> RoutingScreen(state = routing, actions = actions.routing, onBack = navigator::pop)
                Route.Settings -> SettingsScreen(state = settings, actions = actions.settings, onBack = navigator::pop)
                Route.Logs -> LogsScreen(state = logs, actions = actions.logs, onBack = navigator::pop)
                Route.About -> AboutScreen(
                    actions = actions.about,
                    onBack = navigator::pop,
                    appVersion = settings.appVersion,
                    coreVersion = settings.coreVersion,
                    supportUrl = supportUrl,
                    developerSupportUrl = "https://vpn-app.example/support",
                )
                // With `actions.apps` null, the route still resolves, but to a placeholder rather
                // than a crash.
                Route.Apps ->
                    // Без действий по приложениям маршрут показывает заглушку.
                    if (actions.apps == null) {
                        Unavailable(
                            message = "Правила по приложениям доступны только на Android",
                            onBack = navigator::pop,
                        )
                    } else {
                        AppsScreen(
                            state = apps,
                            actions = actions.apps,
                            onBack = navigator::pop,
                            applicationIcon = actions.applicationIcon,
                        )
                    }
            }
        }
        // Composed after the host inside the same column, so it always sits at the bottom.
        BottomBar(navigator = navigator)
    }
    // Both the update state and its actions must be non-null. It is placed after the column so it
    // draws over the host and the bar.
    if (update != null && actions.update != null) {
        // Модальный оверлей поверх хоста (гейтится состоянием).
        UpdateSheet(update = update, actions = actions.update)
    }
    // The sheet's busy flag follows `refreshingId`, and its error text comes from the home state,
    // not from the import result.
    if (showAdd) {
        AddSubscriptionSheet(
            onDismiss = { showAdd = false },
            // С импортёром лист закрывается только при успешном импорте; без него — закрывается
            // сразу, а ссылка уходит в onSubmitSubscription.
            onSubmit = { url ->
                val importer = actions.onImportSubscription
                if (importer != null) {
                    // On a failed import the sheet stays open with the entered link, so the user
                    // can retry.
                    importer(url) { ok -> if (ok) showAdd = false }
                } else {
                    // Without an importer the sheet closes first and the link is then handed to
                    // `onSubmitSubscription` without waiting for any result.
                    showAdd = false
                    actions.onSubmitSubscription(url)
                }
            },
            clipboardText = actions.clipboardText,
            errorText = home.errorText,
            busy = subscriptions.refreshingId != null,
            compactLayout = home.showProviderExplanation,
        )
    }
}

/**
 * Tab bar for `primaryRoutes`, one equally weighted cell per route, in list order.
 */
@Composable
private fun BottomBar(navigator: Navigator) {
    val c = Sybetec.colors
    Column {
        // Divider line drawn above the tab row.
        SignalHairline()
        // The background is applied before `navigationBarsPadding`, so the tinted fill extends
        // under the system navigation bar while the icons stay above it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.ink.mix(95))
                .navigationBarsPadding()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            primaryRoutes.forEach { route ->
                val active = navigator.tab == route
                // Remembered per position inside `forEach`. This relies on `primaryRoutes` keeping
                // a stable order across recompositions.
                val source = remember { MutableInteractionSource() }
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(Sybetec.shapes.chip)
                        .clickable(interactionSource = source, indication = null) { navigator.selectTab(route) }
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier
                            .clip(Sybetec.shapes.pill)
                            .background(if (active) c.teal.mix(14) else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = route.icon(),
                            contentDescription = null,
                            modifier = Modifier.size(21.dp),
                            tint = if (active) c.mint else c.fgMuted,
                        )
                    }
                    Text(
                        text = route.title(),
                        color = if (active) c.mint else c.fgMuted,
                        style = Sybetec.type.navigation,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

@Composable
private fun Unavailable(message: String, onBack: () -> Unit) {
    // The whole area is clickable and goes back, so the placeholder needs no separate button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = Sybetec.colors.fgMuted,
            style = Sybetec.type.bodySmall,
            modifier = Modifier.padding(32.dp),
        )
    }
}

/** Иконка маршрута. */
fun Route.icon(): ImageVector = when (this) {
    // Exhaustive `when` without `else`: adding a `Route` value forces a new icon here. The same
    // holds for `title`.
    Route.Home -> SybetecIcons.home
    Route.Servers -> SybetecIcons.servers
    Route.Subscriptions -> SybetecIcons.key
    Route.More -> SybetecIcons.more
    Route.Routing -> SybetecIcons.route
    Route.Apps -> SybetecIcons.apps
    Route.Settings -> SybetecIcons.settings
    Route.Logs -> SybetecIcons.logs
    Route.About -> SybetecIcons.info
}

/** Заголовок маршрута. */
fun Route.title(): String = when (this) {
    // These titles are the bottom-bar labels for primary routes and are also used for the other
    // route values.
    Route.Home -> "Главная"
    Route.Servers -> "Серверы"
    Route.Subscriptions -> "Подписки"
    Route.More -> "Ещё"
    Route.Routing -> "Маршрутизация"
    Route.Apps -> "Приложения"
    Route.Settings -> "Настройки"
    Route.Logs -> "Журнал"
    Route.About -> "О приложении"
}
