/*
 * Renders a scrollable server list with a title bar, an optional shortcut to the fastest measured
 * server, and one tappable row per server showing protocol, transport and latency. All data comes
 * from the passed ServersUiState, and every user intent goes out through ServersActions, so the
 * screen keeps no state of its own. On first composition, and whenever support or the list size
 * changes, it can ask for a latency check itself. Latency entries are looked up by server id, and
 * each row turns its entry into a coloured badge.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SignalBadge
import ru.sybetec.vpn.design.flag.CountryFlag
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.LatencyUi
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState

@Composable
fun ServersScreen(
    state: ServersUiState,
    actions: ServersActions,
    modifier: Modifier = Modifier,
) {
    // The header action is a text label:
    //   • hidden entirely when latency is not measurable
    //   • "Проверяем…" while a check is running
    //   • "Проверить задержку" otherwise.
    // On open: re-measure ONLY when the list is unmeasured AND nothing forbids it.
    LaunchedEffect(state.latencySupported, state.servers.size) {
        // The effect key is latencySupported plus the server count, so a list that grows or
        // shrinks re-runs this check. An empty latency map counts as "unmeasured", and any
        // non-null blocked reason prevents the automatic run.
        if (state.latencySupported && state.latency.isEmpty() &&
            state.servers.isNotEmpty() && state.latencyBlockedReason == null
        ) {
            actions.onCheckLatency()
        }
    }
    LazyColumn(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            ScreenTitle(
                title = "Серверы",
                action = if (state.latencySupported && state.servers.isNotEmpty()) {
                    if (state.measuring) "Проверяем…" else "Проверить задержку"
                } else null,
                onAction = { if (!state.measuring) actions.onCheckLatency() },
            )
        }

        // Smart-select: the fastest server with a real measurement. Only shown
        // when we HAVE a measurement, aren't mid-run and it isn't already selected.
        val fastest = state.servers
            .mapNotNull { s -> (state.latency[s.id] as? LatencyUi.Millis)?.let { s to it.value } }
            .minByOrNull { it.second }
        // Only Millis entries take part in the comparison, so UdpOnly, NoAnswer and Measuring
        // servers never win. For example, with A=120 ms and B=80 ms, B wins. On equal values
        // minByOrNull keeps the one that comes first in list order.
        if (fastest != null && !state.measuring && fastest.first.id != state.selectedId) {
            item {
                FastestRow(fastest.first, fastest.second, onClick = { actions.onSelectFastest() })
            }
        }

        // Rows are keyed by server id, so row identity follows the server when the list reorders.
        // Lazy lists reject duplicate keys, so ids must be unique.
        items(state.servers, key = { it.id }) { server ->
            ServerRow(
                server = server,
                selected = server.id == state.selectedId,
                latency = state.latency[server.id],
                onClick = { actions.onSelect(server.id) },
            )
        }
    }
}

/** The pin-to-fastest pill: shown only when a measured best strictly differs from the pick. */
@Composable
private fun FastestRow(server: ServerUi, millis: Long, onClick: () -> Unit) {
    val c = Sybetec.colors
    // clip comes before background and clickable, so both the tint and the touch ripple stay
    // inside the card shape.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clip(Sybetec.shapes.card)
            .background(c.teal.copy(alpha = 0.10f))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CountryFlag(server.countryCode, width = 22.dp)
        Column(modifier = Modifier.weight(1f)) {
            Text("Самый быстрый", color = c.fgMuted, style = Sybetec.type.bodySmall)
            Text(server.name, color = c.fg, style = Sybetec.type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // This badge always uses the ok colour, whatever the value, unlike the per-row badge
        // thresholds.
        SignalBadge("$millis мс", color = c.ok)
        Text("Выбрать", color = c.teal, style = Sybetec.type.label)
    }
}

/**
 * The per-row latency pill. Failures are shown rather than hidden, and UDP-only
 * servers are marked as such instead of being measured.
 */
@Composable
private fun LatencyBadge(latency: LatencyUi?) {
    val c = Sybetec.colors
    when (latency) {
        // No entry for this server means nothing is drawn, which leaves the row's trailing space
        // empty.
        null -> Unit
        LatencyUi.Measuring -> Text("…", color = c.fgMuted, style = Sybetec.type.label)
        LatencyUi.UdpOnly -> Text("UDP", color = c.fgMuted, style = Sybetec.type.bodySmall)
        LatencyUi.NoAnswer -> Text("нет ответа", color = c.danger, style = Sybetec.type.bodySmall)
        is LatencyUi.Millis -> {
            // The upper bounds are exclusive. For example, 149 gives ok, 150 gives warn, 299 gives
            // warn and 300 gives danger.
            val tone = when {
                latency.value < 150 -> c.ok
                latency.value < 300 -> c.warn
                else -> c.danger
            }
            SignalBadge("${latency.value} мс", color = tone)
        }
    }
}

@Composable
internal fun ServerRow(
    server: ServerUi,
    selected: Boolean,
    latency: LatencyUi?,
    onClick: () -> Unit,
) {
    val c = Sybetec.colors
    Row(
        modifier = Modifier.fillMaxWidth()
            .signalCard(interactive = true, selected = selected)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CountryFlag(server.countryCode, width = 30.dp)

        // The weight makes the text column take the leftover width, which keeps the latency badge
        // and dot at the trailing edge. A long name is ellipsized rather than pushing them out.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(server.name, color = c.fg, style = Sybetec.type.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SignalBadge(server.protocol, color = c.teal)
                // Transport is optional, and its badge is left out when it is null.
                server.transport?.let { SignalBadge(it, color = c.mint) }
            }
        }

        LatencyBadge(latency)
        SelectionDot(selected)
    }
}

/** Round selection indicator: filled with an inner dot when selected. */
@Composable
private fun SelectionDot(selected: Boolean) {
    val c = Sybetec.colors
    // The outer circle switches between the teal and hairline colours, and the centred inner dot
    // appears only in the selected state.
    Box(
        modifier = Modifier.size(18.dp).clip(CircleShape)
            .background(if (selected) c.teal else c.hairline),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(modifier = Modifier.size(6.dp).clip(CircleShape).background(c.ink))
        }
    }
}

/** Simple page title bar with an optional clickable text action. */
@Composable
fun ScreenTitle(
    title: String,
    modifier: Modifier = Modifier,
    action: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted title fills the row, which pushes the optional action to the end.
        Text(title, color = Sybetec.colors.fg, style = Sybetec.type.headline, modifier = Modifier.weight(1f))
        // The action is shown only when both the label and its callback are given. A label without
        // a callback is silently omitted.
        if (action != null && onAction != null) {
            Text(
                text = action,
                color = Sybetec.colors.teal,
                style = Sybetec.type.label,
                modifier = Modifier.clickable(onClick = onAction),
            )
        }
    }
}
