/*
 * Renders the home tab from one HomeUiState snapshot and passes every tap to HomeActions; the
 * screen keeps no state of its own. HomeScreen stacks a wordmark, an optional announcement, and
 * the connect button with its status and detail lines. Below them is a bottom block, chosen by
 * whether any subscription exists. Private helpers draw each card. Three mappers at the end turn
 * TunnelPhase and StartupStage values into the button visual, the headline text and the stage
 * caption.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.ConnectButton
import ru.sybetec.vpn.design.component.ConnectVisual
import ru.sybetec.vpn.design.component.LinkedText
import ru.sybetec.vpn.design.flag.CountryFlag
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.StartupStage
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * Главная вкладка: кнопка подключения, статус и карточки подписки/сервера.
 */
@Composable
fun HomeScreen(state: HomeUiState, actions: HomeActions, modifier: Modifier = Modifier) {
    val c = Sybetec.colors
    // An explicit statusLabel from state wins, otherwise the phase text is used. The same string
    // also serves as the connect button's content description.
    val statusLabel = state.statusLabel ?: state.phase.statusText()

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(8.dp))
        Wordmark(Modifier.align(Alignment.Start))

        state.announce?.let { ann ->
            Spacer(Modifier.height(14.dp))
            AnnounceBanner(ann, actions::onDismissAnnounce)
        }

        // With the second weighted spacer below the progress area, this splits the leftover height
        // evenly. That keeps the button block vertically centered between the header and the
        // bottom cards.
        Spacer(Modifier.weight(1f))

        ConnectButton(
            state = state.phase.toVisual(),
            onClick = actions::onToggleConnection,
            contentDescription = statusLabel,
            size = 208.dp,
        )
        Spacer(Modifier.height(20.dp))
        Text(
            text = statusLabel,
            style = Sybetec.type.headline,
            color = when (state.phase) {
                // The headline turns mint when connected and danger on failure. Connecting and
                // Disconnected keep the foreground color.
                TunnelPhase.Connected -> c.mint
                TunnelPhase.Failed -> c.danger
                else -> c.fg
            },
        )
        // Единая строка деталей под заголовком: ошибка → детали соединения →
        // этап подключения (только пока идёт подключение).
        val detail = state.errorText
            ?: state.connectionDetail
            ?: state.stage.takeIf { state.phase == TunnelPhase.Connecting }?.label()
        // Example: with no errorText or connectionDetail, phase Connecting and stage Network give
        // "Проверяем сеть". The same stage while Connected gives null because takeIf drops it.
        // Stage Idle gives null from label(). When the chain ends in null, both the line and its
        // spacer are skipped.
        detail?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                text = it,
                style = Sybetec.type.bodySmall,
                // Цвет: ошибка → красный; деталь подключённого туннеля вне
                // стадии Geo → предупреждение; иначе → приглушённо.
                color = when {
                    // The error check comes first, so an error shown during a Connected phase
                    // stays red rather than warn.
                    state.errorText != null -> c.danger
                    // Warn applies only when the shown text is the connectionDetail of a connected
                    // tunnel. During Geo the same text stays muted while the progress bar below is
                    // drawn.
                    state.phase == TunnelPhase.Connected &&
                        state.stage != StartupStage.Geo &&
                        state.connectionDetail != null -> c.warn
                    else -> c.fgMuted
                },
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
            )
        }
        // Linear-индикатор только на стадии загрузки геобаз (Geo).
        if (state.stage == StartupStage.Geo &&
            state.phase in listOf(TunnelPhase.Connecting, TunnelPhase.Connected)
        ) {
            Spacer(Modifier.height(10.dp))
            // Copied into a local so the null check and the progress lambda read the same value.
            val downloadProgress = state.downloadProgress
            if (downloadProgress == null) {
                // Прогресс неизвестен — неопределённый индикатор.
                LinearProgressIndicator(Modifier.widthIn(max = 280.dp).fillMaxWidth(), color = c.teal)
            } else {
                // The indicator reads the lambda when it draws, expecting a 0..1 fraction as the
                // Material3 API defines. A null value takes the indeterminate branch above
                // instead.
                LinearProgressIndicator(
                    progress = { downloadProgress },
                    modifier = Modifier.widthIn(max = 280.dp).fillMaxWidth(),
                    color = c.teal,
                )
            }
        }

        Spacer(Modifier.weight(1f))

        // The hint sits above the bottom cards and does not depend on subscriptions or phase.
        if (state.reconnectRequired) {
            ReconnectPill()
            Spacer(Modifier.height(10.dp))
        }

        if (state.hasSubscriptions) {
            // The permission card hides once the phase is Connected, even if the flag is still
            // set. The whole branch needs at least one subscription.
            if (state.vpnPermissionNeeded && state.phase != TunnelPhase.Connected) {
                VpnPermissionCard(onGrant = actions::onGrantVpnPermission)
                Spacer(Modifier.height(10.dp))
            }
            SelectedServerCard(state = state, onClick = actions::onOpenServers)
            if (state.phase == TunnelPhase.Connected) {
                Spacer(Modifier.height(10.dp))
                // Throughput appears only while connected. ThroughputRow itself draws nothing when
                // uptime is null.
                ThroughputRow(state)
            }
        } else {
            // Without subscriptions, the permission card, server card and throughput row are all
            // left out, and only the add prompt remains.
            EmptySubscriptionCard(
                onAdd = actions::onAddSubscription,
                showProviderExplanation = state.showProviderExplanation,
            )
        }

        Spacer(Modifier.height(20.dp))
    }
}

// --- Шапка ---

@Composable
private fun Wordmark(modifier: Modifier = Modifier) {
    // Two Text calls let the second word take teal while the first uses the foreground color.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(text = "SYBETEC", style = Sybetec.type.title, color = Sybetec.colors.fg)
        Text(text = " APP", style = Sybetec.type.title, color = Sybetec.colors.teal)
    }
}

// --- Объявление ---

@Composable
private fun AnnounceBanner(text: String, onDismiss: () -> Unit) {
    val c = Sybetec.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .signalCard()
            .padding(start = 16.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each line is trimmed and blank lines are dropped, so index 0 is the first non-blank
        // line. Example: "\n  News \n\nSee site" draws "News" as a label in fg and "See site" as
        // bodySmall in fgDim. Text with no non-blank lines leaves this column empty beside the
        // close button.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Первая непустая строка — заголовок, остальные — текст.
            text.lineSequence().map(String::trim).filter(String::isNotEmpty)
                .forEachIndexed { index, line ->
                    LinkedText(
                        text = line,
                        style = if (index == 0) Sybetec.type.label else Sybetec.type.bodySmall,
                        color = if (index == 0) c.fg else c.fgDim,
                    )
                }
        }
        // clip comes before clickable, so the ripple stays inside the 28 dp pill. The whole box
        // takes taps, not just the glyph.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(Sybetec.shapes.pill)
                .clickable(onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "✕", style = Sybetec.type.bodySmall, color = c.fgMuted)
        }
    }
}

// --- Состояния туннеля ---

/** Подсказка: изменения применятся после переподключения. */
@Composable
private fun ReconnectPill() {
    val c = Sybetec.colors
    Box(
        Modifier
            .clip(Sybetec.shapes.pill)
            .background(c.warn.mix(12))
            .padding(horizontal = 14.dp, vertical = 7.dp)
    ) {
        Text(
            text = "Переподключитесь, чтобы применить", style = Sybetec.type.bodySmall, color = c.warn,
        )
    }
}

/** Строка скорости обмена и времени в сети; без uptime ничего не рисует. */
@Composable
private fun ThroughputRow(state: HomeUiState) {
    // The Elvis return leaves before the Row is emitted. Missing uptime therefore hides the rates
    // too, even when they are known.
    val uptime = state.uptime ?: return
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each present metric takes weight 1, so the row splits evenly. Three cards get a third
        // each; with uploadRate null, the remaining two get half each.
        state.downloadRate?.let { Metric(it, "↓ Загрузка", Modifier.weight(1f)) }
        state.uploadRate?.let { Metric(it, "↑ Отдача", Modifier.weight(1f)) }
        Metric(uptime, "В сети", Modifier.weight(1f))
    }
}

/**
 * One compact card with a value over a caption. maxLines = 1 on both texts stops long values from
 * wrapping inside narrow weighted cells.
 */
@Composable
private fun Metric(value: String, caption: String, modifier: Modifier = Modifier) {
    val c = Sybetec.colors
    Column(
        modifier = modifier
            .signalCard()
            .padding(horizontal = 8.dp, vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = value,
            style = Sybetec.type.label,
            color = c.fg,
            maxLines = 1,
        )
        Text(
            text = caption,
            style = Sybetec.type.badge,
            color = c.fgMuted,
            maxLines = 1,
        )
    }
}

/** Карточка выбранного сервера: флаг, имя, протокол и транспорт. */
@Composable
private fun SelectedServerCard(state: HomeUiState, onClick: () -> Unit) {
    val c = Sybetec.colors
    val server = state.selectedServer
    // clickable sits after signalCard and before padding, so the whole card, including its 16 dp
    // inner padding, is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .signalCard(interactive = true)
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null selectedServer passes a null code here and makes both texts below fall back to
        // their placeholders.
        CountryFlag(code = server?.countryCode, width = 30.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = server?.name ?: "Сервер не выбран",
                style = Sybetec.type.label,
                color = c.fg,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Null parts are dropped before joining. Protocol "a" with transport "b" gives "a ·
            // b", protocol alone gives "a", and both null give an empty string, which is replaced
            // by the tap prompt.
            Text(
                text = listOfNotNull(server?.protocol, server?.transport).joinToString(" · ")
                    .ifEmpty { "Нажмите, чтобы выбрать" },
                style = Sybetec.type.bodySmall,
                color = c.fgMuted,
            )
        }
        Text(text = "›", style = Sybetec.type.title, color = c.fgMuted)
    }
}

/** Карточка запроса VPN-разрешения: видна, пока разрешение нужно
 *  (HomeUiState.vpnPermissionNeeded) и туннель не подключён. */
@Composable
private fun VpnPermissionCard(onGrant: () -> Unit) {
    val c = Sybetec.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .signalCard()
            .padding(start = 16.dp, top = 14.dp, end = 14.dp, bottom = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(text = "Разрешите VPN", style = Sybetec.type.label, color = c.fg)
            Text(
                text = "Система один раз спросит разрешение добавить конфигурацию VPN. " +
                    "Через VPN идёт только ваш трафик к выбранному серверу подписки: " +
                    "SYBETEC APP его не записывает, не хранит и никому не передаёт.",
                style = Sybetec.type.bodySmall,
                color = c.fgDim,
            )
        }
        // The card has no hide logic of its own. HomeScreen stops drawing it once
        // vpnPermissionNeeded clears or the phase becomes Connected.
        SybetecButton(text = "Разрешить", onClick = onGrant)
    }
}

/**
 * Drawn in place of the server block when state.hasSubscriptions is false. Its button forwards to
 * onAddSubscription, and the flag only switches between the long and short hint.
 */
@Composable
private fun EmptySubscriptionCard(onAdd: () -> Unit, showProviderExplanation: Boolean) {
    val c = Sybetec.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .signalCard()
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = "Нет подписки", style = Sybetec.type.title, color = c.fg)
        // При showProviderExplanation — развёрнутое пояснение о провайдере,
        // иначе короткая подсказка.
        Text(
            text = if (showProviderExplanation) {
                "Добавьте ссылку от выбранного вами провайдера. SYBETEC APP " +
                    "не продаёт доступ и не предоставляет серверы."
            } else {
                "Вставьте ссылку подписки, чтобы появились серверы."
            },
            style = Sybetec.type.bodySmall,
            color = c.fgDim,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 280.dp),
        )
        SybetecButton(text = "Добавить подписку", onClick = onAdd)
    }
}

// --- маппинги (UI-состояние → чистая отрисовка) ---

private fun TunnelPhase.toVisual(): ConnectVisual = when (this) {
    // The when has no else branch, so each TunnelPhase maps one-to-one to a ConnectVisual. A newly
    // added phase must be mapped here before the code compiles.
    TunnelPhase.Connected -> ConnectVisual.Connected
    TunnelPhase.Connecting -> ConnectVisual.Connecting
    TunnelPhase.Failed -> ConnectVisual.Failed
    TunnelPhase.Disconnected -> ConnectVisual.Disconnected
}

private fun TunnelPhase.statusText(): String = when (this) {
    // Used only as the fallback when state.statusLabel is null.
    TunnelPhase.Connected -> "Подключено"
    TunnelPhase.Connecting -> "Подключение…"
    TunnelPhase.Failed -> "Не удалось"
    TunnelPhase.Disconnected -> "Отключено"
}

private fun StartupStage.label(): String? = when (this) {
    // Idle returns null, which ends the detail chain in HomeScreen with nothing and hides the
    // line. Other stages give a caption, shown only while the phase is Connecting.
    StartupStage.Idle -> null
    StartupStage.Config -> "Готовим конфигурацию"
    StartupStage.Network -> "Проверяем сеть"
    StartupStage.Geo -> "Загружаем гео-списки"
    StartupStage.Core -> "Запускаем ядро"
    StartupStage.Tunnel -> "Поднимаем туннель"
    StartupStage.Internet -> "Проверяем доступ в интернет"
}
