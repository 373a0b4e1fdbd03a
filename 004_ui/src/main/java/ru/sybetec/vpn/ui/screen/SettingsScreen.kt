/*
 * Draws the settings page from one SettingsUiState and sends every user action to SettingsActions,
 * keeping no state of its own. Callbacks are wrapped in small objects built once per actions
 * instance, so recompositions reuse the same objects. Sections appear in a fixed order: startup,
 * protection, system helper, theme, subscription refresh with the User-Agent field, and device
 * identifier. Several rows, and the whole helper section, appear only when flags in the state
 * allow them.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.ChoiceRow
import ru.sybetec.vpn.design.component.ScreenScaffold
import ru.sybetec.vpn.design.component.SectionLabel
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.HelperStateUi
import ru.sybetec.vpn.ui.state.SettingsUiState

/**
 * Настройки: запуск, защита, оформление, обновление подписок и идентификатор устройства.
 * Экран без своего состояния: показывает [SettingsUiState] и передаёт действия в [SettingsActions].
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    actions: SettingsActions,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Sybetec.colors
    // Keyed on actions, so a new callback object is built only when a different actions instance
    // is passed; the nine wrappers below use the same keying.
    val onLaunchAtLogin = remember(actions) { LaunchAtLoginChangeFunction(actions) }
    val onAutoConnectOnLaunch = remember(actions) { AutoConnectOnLaunchChangeFunction(actions) }
    val onAutoConnectAfterBoot = remember(actions) { AutoConnectAfterBootChangeFunction(actions) }
    val onOpenStartupSettings = remember(actions) { OpenStartupSettingsFunction(actions) }
    val onKillSwitch = remember(actions) { DesktopKillSwitchChangeFunction(actions) }
    val onOpenKillSwitch = remember(actions) { OpenKillSwitchFunction(actions) }
    val onDpiFragment = remember(actions) { DpiFragmentChangeFunction(actions) }
    val onTheme = remember(actions) { ThemeChangeFunction(actions) }
    val onUserAgent = remember(actions) { UserAgentChangeFunction(actions) }
    val onResetHwid = remember(actions) { ResetHwidFunction(actions) }

    ScreenScaffold(title = "Настройки", onBack = onBack, modifier = modifier) {
        SectionLabel("Запуск")
        Column(Modifier.fillMaxWidth().signalCard()) {
            // The divider is drawn together with this row, so when launch at login is unavailable
            // no divider sits above the first remaining row.
            if (state.launchAtLoginAvailable) {
                // All three startup switches pass !startupBusy, so taps are ignored while a
                // startup change is pending.
                Toggle("Запускать при входе в систему", null, state.launchAtLogin, onLaunchAtLogin, !state.startupBusy)
                SignalHairline()
            }
            // The note appears only when a last server is known; for example, a label Alpha gives
            // Сервер: Alpha.
            Toggle(
                "Подключаться при запуске",
                state.lastConnectedServerLabel?.let { "Сервер: $it" },
                state.autoConnectOnLaunch,
                onAutoConnectOnLaunch,
                !state.startupBusy,
            )
            // The after-reboot row and its divider appear only when mobileStartup is set.
            if (state.mobileStartup) {
                SignalHairline()
                Toggle("Подключаться после перезагрузки", null, state.autoConnectAfterBoot, onAutoConnectAfterBoot, !state.startupBusy)
            }
        }
        state.startupMessage?.let {
            // The message takes the warning color only when approval is needed; otherwise it is
            // muted.
            Text(it, style = Sybetec.type.bodySmall, color = if (state.startupNeedsApproval) colors.warn else colors.fgMuted)
        }
        // The button that opens the system's startup settings is shown only while approval is
        // needed.
        if (state.startupNeedsApproval) {
            SybetecOutlineButton("Открыть настройки входа", onOpenStartupSettings)
        }

        SectionLabel("Защита")
        Column(Modifier.fillMaxWidth().signalCard()) {
            // Without a known kill switch state the row only opens the system settings.
            if (state.killSwitchAvailable) {
                // Copied to a local so that the null check smart-casts it to the Boolean that
                // Toggle needs.
                val killSwitch = state.desktopKillSwitch
                if (killSwitch != null) {
                    Toggle("Блокировать трафик без VPN", null, killSwitch, onKillSwitch, !state.killSwitchBusy)
                } else {
                    ChoiceRow("Блокировать трафик без VPN", selected = false, onClick = onOpenKillSwitch, note = "Настраивается в системе")
                }
                SignalHairline()
            }
            // Always enabled, unlike the startup and kill switch rows, because the state has no
            // busy flag for it.
            Toggle("Фрагментация пакетов", "Помогает, если подключение блокируется", state.dpiFragment, onDpiFragment, true)
        }
        // The kill switch message is shown outside the card whenever the state carries one, even
        // when the kill switch row is hidden.
        state.killSwitchMessage?.let {
            Text(it, style = Sybetec.type.bodySmall, color = colors.fgMuted)
        }

        // The whole helper section is hidden when the helper is unsupported.
        if (state.helper != HelperStateUi.Unsupported) {
            SectionLabel("Системный помощник")
            Column(
                modifier = Modifier.fillMaxWidth().signalCard().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    when (state.helper) {
                        HelperStateUi.Ready -> "Установлен"
                        HelperStateUi.NeedsApproval -> "Нужно разрешение в системных настройках"
                        HelperStateUi.Failed -> "Не удалось установить"
                        else -> "Не установлен"
                    },
                    style = Sybetec.type.label,
                    color = if (state.helper == HelperStateUi.Ready) colors.ok else colors.fg,
                )
                state.helperMessage?.let {
                    Text(it, style = Sybetec.type.bodySmall, color = colors.fgMuted)
                }
                // Ready shows no button. NeedsApproval offers to open the login items. Every other
                // state offers install, which is disabled and relabelled while helperBusy is set.
                if (state.helper == HelperStateUi.NeedsApproval) {
                    SybetecOutlineButton("Открыть объекты входа", actions::onOpenLoginItems)
                } else if (state.helper != HelperStateUi.Ready) {
                    SybetecOutlineButton(
                        if (state.helperBusy) "Устанавливаем…" else "Установить",
                        actions::onInstallHelper,
                        enabled = !state.helperBusy,
                    )
                }
            }
        }

        SectionLabel("Оформление")
        Column(Modifier.fillMaxWidth().signalCard()) {
            // Both rows read darkTheme, one directly and one negated, so exactly one row is
            // selected at any time.
            ChoiceRow("Тёмная", selected = state.darkTheme, onClick = { onTheme(true) }, note = "Тёмный фон, светлый текст")
            SignalHairline()
            ChoiceRow("Светлая", selected = !state.darkTheme, onClick = { onTheme(false) }, note = "Светлый фон, тёмный текст")
        }

        SectionLabel("Обновление подписок")
        Column(Modifier.fillMaxWidth().signalCard()) {
            // The same choices the subscription store accepts.
            listOf(2, 6, 12, 24).forEachIndexed { index, hours ->
                if (index > 0) SignalHairline()
                // A row is selected only when autoRefreshHours equals its value exactly, so any
                // other stored value leaves all four rows unselected. Only the two-hour row
                // carries the default note.
                ChoiceRow(
                    "Каждые $hours ч",
                    selected = state.autoRefreshHours == hours,
                    onClick = { actions.onAutoRefreshChange(hours) },
                    note = if (hours == 2) "По умолчанию" else "Реже запросы к серверу подписки",
                )
            }
        }
        // Each edit goes straight to onUserAgent, and the field shows only
        // state.userAgentOverride, so typed text appears once the state is updated. An empty value
        // shows the placeholder.
        OutlinedTextField(
            value = state.userAgentOverride,
            onValueChange = onUserAgent,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("User-Agent для подписок") },
            placeholder = { Text("По умолчанию", style = Sybetec.type.bodySmall, color = colors.fgMuted) },
            shape = Sybetec.shapes.input,
            textStyle = Sybetec.type.body,
            colors = TextFieldDefaults.colors(
                focusedIndicatorColor = colors.teal,
                unfocusedIndicatorColor = colors.hairline,
                focusedContainerColor = colors.ink2,
                unfocusedContainerColor = colors.ink2,
            ),
        )

        SectionLabel("Идентификатор устройства")
        Column(
            modifier = Modifier.fillMaxWidth().signalCard().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A blank identifier, including one made only of spaces, is shown as a dash.
            Text(state.hwid.ifBlank { "—" }, style = Sybetec.type.mono, color = colors.fgDim)
            Text(
                "Сброс создаёт новый идентификатор; подписка может посчитать устройство новым.",
                style = Sybetec.type.bodySmall,
                color = colors.fgMuted,
            )
            // Reset is a single tap with no confirmation here; the warning text above is the only
            // notice.
            SybetecOutlineButton("Сбросить идентификатор", onResetHwid)
        }
        // An empty column with only bottom padding leaves 24 dp of space after the last card.
        Column(Modifier.padding(bottom = 24.dp)) {}
    }
}

/**
 * A switch row; the switch shows [checked] only and flips after the caller updates the state.
 */
@Composable
private fun Toggle(title: String, note: String?, checked: Boolean, onChange: (Boolean) -> Unit, enabled: Boolean) {
    val colors = Sybetec.colors
    Row(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all the width the switch does not use, so long titles wrap and
        // the switch stays at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = Sybetec.type.label, color = colors.fg)
            note?.let { Text(it, style = Sybetec.type.bodySmall, color = colors.fgMuted) }
        }
        // When enabled is false, the switch is greyed and ignores taps. The mint thumb and the
        // teal track at 30% alpha apply only in the checked state.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = colors.mint,
                checkedTrackColor = colors.teal.copy(alpha = 0.3f),
            ),
        )
    }
}
