package ru.sybetec.vpn.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import ru.sybetec.vpn.ui.screen.AboutActions
import ru.sybetec.vpn.ui.screen.AppsActions
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.screen.LogsActions
import ru.sybetec.vpn.ui.screen.RoutingActions
import ru.sybetec.vpn.ui.screen.ServersActions
import ru.sybetec.vpn.ui.screen.SettingsActions
import ru.sybetec.vpn.ui.screen.SubscriptionsActions
import ru.sybetec.vpn.ui.screen.UpdateActions

/**
 * Группированные действия для UI.
 */
@Immutable
data class AppActions(
    val home: HomeActions,
    val servers: ServersActions,
    val subscriptions: SubscriptionsActions,
    val routing: RoutingActions,
    val settings: SettingsActions,
    val logs: LogsActions,
    val about: AboutActions,
    /** Действия экрана приложений (необязательно). */
    val apps: AppsActions? = null,
    /** Отрисовка иконки приложения по имени пакета. */
    val applicationIcon: (@Composable (packageName: String) -> Unit)? = null,
    /** Подписки → отправка введённой ссылки подписки. */
    val onSubmitSubscription: (String) -> Unit = {},
    /** Импорт подписки по ссылке с отчётом результата. */
    val onImportSubscription: ((String, (Boolean) -> Unit) -> Unit)? = null,
    /** Текущий текст буфера обмена (для кнопки «Вставить»). */
    val clipboardText: (() -> String)? = null,
    /** Принятие условий использования/политики. */
    val onAcceptPrivacy: () -> Unit = {},
    /** Действия обновления приложения. */
    val update: UpdateActions? = null,
)
