package ru.sybetec.vpn.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.design.icon.BrandMark
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.design.theme.SybetecTheme
import ru.sybetec.vpn.ui.screen.RoutingScreen
import ru.sybetec.vpn.ui.state.RoutingUiState

@Composable
private fun SnapshotContent() {
    // The ink background sits under the screen so the snapshot has a solid backdrop instead of
    // whatever shows through at the edges.
    Box(Modifier.fillMaxSize().background(Sybetec.colors.ink)) {
        // The addresses come from reserved example and documentation ranges. ready and canSave are
        // both true so the screen renders its loaded, saveable state.
        val state = RoutingUiState(
            ready = true, mode = RoutingMode.Manual,
            directDomains = "domain:ru", directIps = "geoip:ru", proxyDomains = "full:example.org",
            proxyIps = "203.0.113.0/24", blockDomains = "full:blocked.example",
            effectiveName = "Блокировка → VPN → Напрямую",
            editorHint = "Правила выбранной подписки: Проверочный профиль",
            profileSelected = true,
            canSave = true,
        )

        // The empty lambda ignores the last callback, so interacting with the snapshot changes
        // nothing.
        RoutingScreen(state, noop.routing, {})
    }
}

/**
 * Dark theme is set explicitly so the snapshot does not follow the system setting.
 */
@Composable
private fun ThemedSnapshot() { SybetecTheme(darkTheme = true) { SnapshotContent() } }

@Composable
private fun ImageSnapshot() {
    Image(
        painter = rememberVectorPainter(BrandMark.vector(true, true)),
        contentDescription = "SYBETEC APP",
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun HeaderRow() {
    // Padding comes after background, so the ink also fills the 64dp margin. SpaceBetween keeps
    // the text at the left and the mark at the right.
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Sybetec.colors.ink)
            .padding(64.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text("SYBETEC APP", color = Sybetec.colors.fg, style = Sybetec.type.headline.copy(fontSize = 64.sp))
            Spacer(Modifier.height(20.dp))
            // The explicit newline fixes the line break instead of leaving it to text wrapping.
            Text(
                text = "Клиент для\nVPN-подписок",
                color = Sybetec.colors.teal,
                style = Sybetec.type.headline.copy(fontSize = 32.sp),
            )
            Spacer(Modifier.height(24.dp))
            Text(
                text = "Ваши подписки. Ваши правила.",
                color = Sybetec.colors.fgDim,
                style = Sybetec.type.body,
            )
        }
        Image(
            painter = rememberVectorPainter(BrandMark.vector(false)),
            contentDescription = "",
            modifier = Modifier.size(280.dp),
        )
    }
}

@Composable
private fun ThemedHeader() { SybetecTheme(darkTheme = true) { HeaderRow() } }
