/*
 * Renders the routing settings screen from a RoutingUiState snapshot and sends every user edit out
 * through RoutingActions callbacks. Data flows one way: state comes in, events go out, and the
 * caller is expected to produce a new state that recomposes the screen. The only state kept
 * locally is whether the advanced section is expanded. The mode card, the routing-list card, the
 * route inspector and the rule fields all read the same state object, and the mode, the
 * provider-routing flag and the geo flags decide which of them appear. RuleField and the two
 * RoutingMode extensions keep field styling and mode labels in one place.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.core.config.RouteOrigin
import ru.sybetec.vpn.core.config.RouteOutcome
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.component.ChoiceRow
import ru.sybetec.vpn.design.component.ScreenScaffold
import ru.sybetec.vpn.design.component.SectionLabel
import ru.sybetec.vpn.design.component.SignalBadge
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.RoutingUiState

/**
 * Stateless apart from the advanced toggle. Text fields are controlled, so typed text only sticks
 * if the callbacks write it back into the state passed in.
 */
@Composable
internal fun RoutingScreen(
    state: RoutingUiState,
    actions: RoutingActions,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Sybetec.colors
    val focus = LocalFocusManager.current
    // rememberSaveable keeps the expanded or collapsed choice across configuration changes.
    // Choosing Manual forces it open so the rule fields that mode depends on become visible.
    var advanced by rememberSaveable { mutableStateOf(false) }
    ScreenScaffold("Маршрутизация", onBack, modifier) {
        SectionLabel("Режим")
        Column(Modifier.fillMaxWidth().signalCard()) {
            // This row appears only when the selected server's subscription supplies routing. It
            // counts as selected while editedByUser is false, and it calls onResetToPanel, the
            // same action as the reset button near the bottom.
            if (state.hasProviderRouting) {
                ChoiceRow(
                    "Правила подписки",
                    selected = !state.editedByUser,
                    onClick = actions::onResetToPanel,
                    note = "Как настроено в подписке выбранного сервера",
                )
                SignalHairline()
            }
            // Rows follow RoutingMode declaration order. A hairline goes before every entry except
            // the first, and the provider row draws its own hairline above, so no divider leads or
            // trails the card.
            RoutingMode.entries.forEachIndexed { index, item ->
                if (index > 0) SignalHairline()
                // Worked case: with hasProviderRouting true, editedByUser false and mode All, the
                // All row is unselected and only the subscription row is selected. Once
                // editedByUser turns true, the All row becomes the selected one. For RussiaDirect,
                // baseRussiaAvailable swaps the title() and subtitle() texts for fixed
                // Russia-direct wording.
                ChoiceRow(
                    if (item == RoutingMode.RussiaDirect && state.baseRussiaAvailable) {
                        "Россия напрямую"
                    } else {
                        item.title()
                    },
                    // A mode only shows as selected once the user has overridden the subscription's rules
                    selected = state.mode == item && (!state.hasProviderRouting || state.editedByUser),
                    onClick = {
                        if (item == RoutingMode.Manual) advanced = true
                        actions.onModeChange(item)
                    },
                    note = if (item == RoutingMode.RussiaDirect && state.baseRussiaAvailable) {
                        "Российские сайты без VPN, остальные через VPN"
                    } else {
                        item.subtitle()
                    },
                )
            }
        }
        Text(
            text = "После изменения режима переподключите VPN.",
            style = Sybetec.type.bodySmall,
            color = colors.fgMuted,
        )
        // The card shows while lists are needed or while a download is running. An update already
        // in progress therefore stays visible even after switching to a mode that needs no lists.
        if (state.geoNeeded || state.geoUpdating) {
            SectionLabel("Списки маршрутизации")
            Column(
                modifier = Modifier.fillMaxWidth().signalCard().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Правила для сайтов и адресов",
                        modifier = Modifier.weight(1f),
                        style = Sybetec.type.label,
                        color = colors.fg,
                    )
                    SignalBadge(
                        when {
                            !state.geoNeeded -> "Не требуются"
                            state.geoUpdating -> "Загружаются"
                            state.geoReady -> "Загружены"
                            state.geoManagedByTunnel && state.geoMessage != null -> "Недоступны"
                            state.geoManagedByTunnel -> "При подключении"
                            else -> "Не загружены"
                        },
                        if (state.geoReady) colors.ok else colors.fgMuted,
                    )
                }
                // A null sourceLabel falls back to a generic explanation of what the lists are
                // for.
                Text(
                    state.sourceLabel ?: "Списки помогают определять, какие сайты открывать через VPN.",
                    style = Sybetec.type.bodySmall,
                    color = colors.fgDim,
                )
                state.geoSourceLabel?.let {
                    Text(it, style = Sybetec.type.bodySmall, color = colors.fgDim)
                }
                // Tunnel-managed lists get no update button. Their geoMessage is shown in the
                // warning colour unless the lists are ready. Otherwise the screen shows a warning
                // for needed-but-missing lists, the message in a muted colour, and a manual update
                // button.
                if (state.geoManagedByTunnel) {
                    state.geoMessage?.let {
                        Text(
                            text = it,
                            style = Sybetec.type.bodySmall,
                            color = if (state.geoReady) colors.fgDim else colors.warn,
                        )
                    }
                    Text(
                        "Списки обновляются автоматически. Если загрузка не удалась, подробности есть в журнале.",
                        style = Sybetec.type.bodySmall,
                        color = colors.fgMuted,
                    )
                } else {
                    if (state.geoNeeded && !state.geoReady) {
                        Text(
                            "Часть правил пока недоступна. Попробуйте обновить списки.",
                            style = Sybetec.type.bodySmall,
                            color = colors.warn,
                        )
                    }
                    state.geoMessage?.let {
                        Text(it, style = Sybetec.type.bodySmall, color = colors.fgMuted)
                    }
                    // Within this card, geoNeeded being false implies geoUpdating is true. So the
                    // button is enabled only when lists are needed and no update is running, and
                    // its label switches while updating.
                    SybetecOutlineButton(
                        if (state.geoUpdating) "Обновляем…" else "Обновить списки",
                        actions::onUpdateGeo,
                        trailingIcon = SybetecIcons.refresh,
                        enabled = !state.geoUpdating && state.geoNeeded,
                    )
                }
            }
        }
        SybetecOutlineButton(
            text = if (advanced) "Скрыть дополнительные настройки" else "Дополнительные настройки",
            onClick = { advanced = !advanced },
        )
        if (advanced) {
            // ruleOrderLabel is shown verbatim after a fixed prefix.
            Text(
                "Порядок правил: " + state.ruleOrderLabel,
                style = Sybetec.type.bodySmall,
                color = colors.fgDim,
            )
            // The inspector appears only when the state allows it, and only inside the advanced
            // section.
            if (state.showRouteInspector) {
                SectionLabel("Проверить маршрут")
                Column(
                    modifier = Modifier.fillMaxWidth().signalCard().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "Введите домен: покажем, какое из текущих правил выберет маршрут. Проверка проходит на устройстве без сетевого запроса.",
                        style = Sybetec.type.bodySmall,
                        color = colors.fgDim,
                    )
                    // The value comes from state.domainToCheck, and each keystroke goes to
                    // onDomainToCheckChange.
                    OutlinedTextField(
                        value = state.domainToCheck,
                        onValueChange = actions::onDomainToCheckChange,
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        label = { Text("Домен") },
                        placeholder = {
                            Text("example.ru", style = Sybetec.type.bodySmall, color = colors.fgMuted)
                        },
                        shape = Sybetec.shapes.input,
                        textStyle = Sybetec.type.body,
                        colors = TextFieldDefaults.colors(
                            focusedIndicatorColor = colors.teal,
                            unfocusedIndicatorColor = colors.hairline,
                            focusedContainerColor = colors.ink2,
                            unfocusedContainerColor = colors.ink2,
                        ),
                    )
                    // Focus is cleared before inspecting so the keyboard closes. The result
                    // arrives later through state.domainInspection, not from this call.
                    SybetecButton(
                        text = "Проверить",
                        onClick = {
                            focus.clearFocus()
                            actions.onInspectDomain()
                        },
                    )
                    // Nothing is drawn until an inspection result exists. Both when expressions on
                    // outcome are used as values without an else, so adding a RouteOutcome value
                    // will not compile until each handles it.
                    state.domainInspection?.let { result ->
                        SignalHairline()
                        Text(
                            when (result.outcome) {
                                RouteOutcome.Proxy -> "Через VPN"
                                RouteOutcome.Direct -> "Напрямую"
                                RouteOutcome.Block -> "Заблокировано правилом"
                                RouteOutcome.Uncertain -> "Нужна проверка ядром"
                                RouteOutcome.Invalid -> "Введите только домен, без адреса страницы"
                            },
                            style = Sybetec.type.title,
                            color = when (result.outcome) {
                                RouteOutcome.Proxy -> colors.teal
                                RouteOutcome.Direct -> colors.mint
                                RouteOutcome.Block -> colors.danger
                                RouteOutcome.Uncertain -> colors.warn
                                RouteOutcome.Invalid -> colors.danger
                            },
                        )
                        // For an Uncertain outcome, the matched rule is labelled as only a
                        // possible rule.
                        result.matchedRule?.let {
                            Text(
                                (if (result.outcome == RouteOutcome.Uncertain) {
                                    "Возможное правило"
                                } else {
                                    "Правило"
                                }) + ": $it",
                                style = Sybetec.type.mono,
                                color = colors.fgDim,
                            )
                        }
                        // The origin line is omitted when the result carries no origin. The when
                        // covers all three RouteOrigin values.
                        result.origin?.let { origin ->
                            Text(
                                when (origin) {
                                    RouteOrigin.Provider -> "Источник: ваша подписка"
                                    RouteOrigin.User -> "Источник: ваше изменение"
                                    RouteOrigin.App -> "Источник: режим приложения"
                                },
                                style = Sybetec.type.bodySmall,
                                color = colors.fgMuted,
                            )
                        }
                        // Uncertain gets an explanation that geo lists, regexes or IP rules may
                        // apply. Invalid gets no caveat. Every other outcome gets the warning that
                        // the result assumes the core sees a domain name rather than only an IP.
                        if (result.outcome == RouteOutcome.Uncertain) {
                            Text(
                                "Для этого домена может сработать гео-список, регулярное выражение или IP-правило. Без запроса DNS и проверки ядром точный маршрут неизвестен.",
                                style = Sybetec.type.bodySmall,
                                color = colors.fgDim,
                            )
                        } else if (result.outcome != RouteOutcome.Invalid) {
                            Text(
                                "Результат для подключения, в котором ядро видит доменное имя. Если оно видит только IP-адрес, маршрут может отличаться.",
                                style = Sybetec.type.bodySmall,
                                color = colors.fgMuted,
                            )
                        }
                    }
                }
            }
            // Direct fields show only for Manual and RussiaDirect, proxy fields for every mode
            // except All, and block fields always. For example, mode All shows only the block
            // section, while Manual shows all three.
            if (state.mode == RoutingMode.Manual || state.mode == RoutingMode.RussiaDirect) {
                SectionLabel("Мимо туннеля")
                RuleField(
                    "Домены",
                    "domain:ru\ndomain:xn--p1ai",
                    state.directDomains,
                    actions::onDirectDomainsChange,
                )
                RuleField(
                    "Адреса",
                    "geoip:ru\n10.0.0.0/8",
                    state.directIps,
                    actions::onDirectIpsChange,
                )
            }
            if (state.mode != RoutingMode.All) {
                SectionLabel("Через VPN")
                RuleField(
                    "Домены",
                    "domain:example.com",
                    state.proxyDomains,
                    actions::onProxyDomainsChange,
                )
                RuleField(
                    "Адреса",
                    "203.0.113.0/24",
                    state.proxyIps,
                    actions::onProxyIpsChange,
                )
            }
            SectionLabel("Блокировка")
            RuleField(
                "Домены",
                "full:blocked.example",
                state.blockDomains,
                actions::onBlockDomainsChange,
            )
            RuleField(
                "Адреса",
                "203.0.113.0/24",
                state.blockIps,
                actions::onBlockIpsChange,
            )
            // Shown only after the user has edited the subscription's rules. It triggers the same
            // reset as the subscription row in the mode card.
            if (state.editedByUser) {
                SybetecOutlineButton("Вернуть настройки подписки", actions::onResetToPanel)
            }
            Text(
                text = "Приватные адреса идут напрямую. Если явная блокировка стоит выше, она имеет приоритет.",
                style = Sybetec.type.bodySmall,
                color = colors.fgMuted,
                modifier = Modifier.padding(bottom = 24.dp),
            )
        }
    }
}

/**
 * A multi-line, monospaced, controlled text field for one rule list. It is at least 88 dp tall and
 * grows to six lines before scrolling. The placeholder only shows example syntax and is never
 * submitted as a value.
 */
@Composable
private fun RuleField(
    label: String,
    placeholder: String,
    value: String,
    onChange: (String) -> Unit,
) {
    val colors = Sybetec.colors
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
            label = { Text(label, style = Sybetec.type.bodySmall, color = colors.fgDim) },
            placeholder = { Text(placeholder, style = Sybetec.type.mono, color = colors.fgMuted) },
            maxLines = 6,
            shape = Sybetec.shapes.input,
            textStyle = Sybetec.type.mono,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = colors.teal,
                unfocusedIndicatorColor = colors.hairline,
                focusedContainerColor = colors.ink2,
                unfocusedContainerColor = colors.ink2,
            ),
        )
    }
}

/**
 * Used for every mode row except RussiaDirect when baseRussiaAvailable is true, where fixed
 * wording replaces it. The when has no else, so a new RoutingMode must be added here.
 */
private fun RoutingMode.title(): String = when (this) {
    RoutingMode.All -> "Весь трафик"
    RoutingMode.RussiaDirect -> "Мои исключения"
    RoutingMode.Manual -> "Выборочно через VPN"
}

/**
 * Paired with title() and overridden in the same RussiaDirect case. Like title(), the when has no
 * else, so it must cover every RoutingMode.
 */
private fun RoutingMode.subtitle(): String = when (this) {
    RoutingMode.All -> "Трафик через VPN, кроме приватных адресов и блокировок"
    RoutingMode.RussiaDirect -> "Выбранные исключения без VPN, остальное через VPN"
    RoutingMode.Manual -> "Выбранные сайты через VPN, остальные без VPN"
}
