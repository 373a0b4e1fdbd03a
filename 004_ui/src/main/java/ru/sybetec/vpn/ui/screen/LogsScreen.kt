/*
 * Renders the log screen from a LogsUiState snapshot and sends every tap to a LogsActions handler,
 * so nothing here holds state and the view changes only when the caller passes a new state. Inside
 * the scaffold the content runs top to bottom: copy and clear links, a privacy note, an optional
 * core-log card, then either a placeholder or the list of entries. The core-log card appears only
 * when core logging is supported, and its share link only when a core log is available.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.ScreenScaffold
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.LogsUiState

@Composable
fun LogsScreen(
    state: LogsUiState,
    actions: LogsActions,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = Sybetec.colors

    ScreenScaffold(title = "Журнал", onBack = onBack, modifier = modifier) {
        // Copy and clear are plain clickable texts that only call the handler, so a cleared list
        // shows only once the caller supplies a state with no entries.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(
                "Скопировать",
                style = Sybetec.type.label,
                color = colors.teal,
                modifier = Modifier.clickable(onClick = actions::onCopy)
            )
            Text(
                "Очистить",
                style = Sybetec.type.label,
                color = colors.fgMuted,
                modifier = Modifier.clickable(onClick = actions::onClear)
            )
        }

        Text(
            "Журнал остаётся на устройстве. Ссылки подписок и ключи в него не пишутся.",
            style = Sybetec.type.bodySmall,
            color = colors.fgMuted
        )

        // The whole core-log card is skipped when the state reports no core-log support, which
        // also hides the share link.
        if (state.coreLogSupported) {
            CoreLogCard(state = state, actions = actions)
        }

        if (state.entries.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .signalCard()
                    .padding(24.dp)
            ) {
                Text("Записей пока нет", style = Sybetec.type.label, color = colors.fgDim)
            }
        } else {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .signalCard(),
            ) {
                // A hairline is drawn before every entry except the first, so three entries get
                // two dividers inside one shared card.
                state.entries.forEachIndexed { index, entry ->
                    if (index > 0) {
                        SignalHairline()
                    }
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp)
                    ) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(entry.time, style = Sybetec.type.badge, color = colors.fgMuted)
                            // The level is matched case-insensitively against English and Russian
                            // words: "WARN" lowercases to "warn" and gets the warning colour, and
                            // any level that matches neither pair falls back to teal.
                            val levelColor =
                                when (entry.level.lowercase()) {
                                    "warn", "внимание" -> colors.warn
                                    "error", "ошибка" -> colors.danger
                                    else -> colors.teal
                                }
                            // The level is displayed exactly as given; lowercasing is used only to
                            // pick the colour.
                            Text(entry.level, style = Sybetec.type.badge, color = levelColor)
                        }
                        Text(entry.message, style = Sybetec.type.mono, color = colors.fgDim)
                    }
                }
            }
        }

        // This empty column draws nothing and only adds 24 dp of bottom padding after the last
        // card.
        Column(Modifier.padding(bottom = 24.dp)) {}
    }
}

// Verbose core log switch and, when a core log exists, a button to share it.
@Composable
private fun CoreLogCard(state: LogsUiState, actions: LogsActions) {
    val colors = Sybetec.colors
    Column(
        modifier = Modifier.fillMaxWidth().signalCard().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the texts the width left over after the switch, so long text wraps
            // and the switch stays at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Подробный журнал ядра", style = Sybetec.type.label, color = colors.fg)
                Text(
                    "Включите, переподключитесь и повторите проблему. " +
                        "Выключится сам через час.",
                    style = Sybetec.type.bodySmall,
                    color = colors.fgMuted,
                )
            }
            // The switch is controlled: it shows coreLogEnabled and only reports the new value, so
            // it snaps back unless the caller updates the state.
            Switch(
                checked = state.coreLogEnabled,
                onCheckedChange = actions::onCoreLogChange,
                colors =
                    SwitchDefaults.colors(
                        checkedThumbColor = colors.mint,
                        checkedTrackColor = colors.teal.copy(alpha = 0.3f),
                    ),
            )
        }
        // The share link and its warning depend only on coreLogAvailable, not on whether the
        // switch is currently on.
        if (state.coreLogAvailable) {
            Text(
                "Отправить журнал ядра",
                style = Sybetec.type.label,
                color = colors.teal,
                modifier = Modifier.clickable(onClick = actions::onShareCoreLog),
            )
            Text(
                "В нём адреса сайтов, которые вы открывали: " +
                    "отправляйте только в поддержку.",
                style = Sybetec.type.bodySmall,
                color = colors.fgMuted,
            )
        }
    }
}
