/*
 * Renders the About screen: a card with the app title and version, a card of link rows whose taps
 * all go to AboutActions.onOpenUrl, and a button that shows or hides the core version and licence
 * notes. The two support rows appear only when their URLs are non-null. The licence entries are
 * picked by substring checks on coreVersion. Licence draws each name and detail pair in the
 * revealed section.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.component.MenuRow
import ru.sybetec.vpn.design.component.ScreenScaffold
import ru.sybetec.vpn.design.component.SectionLabel
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec

/**
 * О приложении: версия, юридические ссылки, поддержка и открытые компоненты.
 *
 * Ссылки открываются через [AboutActions.onOpenUrl].
 */
@Composable
fun AboutScreen(
    actions: AboutActions,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    appVersion: String = "",
    coreVersion: String = "",
    supportUrl: String? = null,
    developerSupportUrl: String? = null,
) {
    val c = Sybetec.colors
    // Tracks whether the technical section is open. It starts closed, and rememberSaveable keeps
    // its value when the screen is recreated, such as on rotation.
    var advanced by rememberSaveable { mutableStateOf(false) }

    ScreenScaffold(title = "О приложении", onBack = onBack, modifier = modifier) {
        // Название и версия в карточке.
        Column(
            modifier = Modifier.fillMaxWidth().signalCard().padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("SYBETEC APP", color = c.fg, style = Sybetec.type.title)
            Text("Версия $appVersion", color = c.fgDim, style = Sybetec.type.bodySmall)
            Text(
                "Для подключения добавьте подписку вашего провайдера или собственный сервер.",
                color = c.fgMuted,
                style = Sybetec.type.bodySmall,
            )
        }

        SectionLabel("Ссылки")
        Column(modifier = Modifier.fillMaxWidth().signalCard()) {
            MenuRow(
                title = "Политика конфиденциальности",
                sub = "Какие данные передаются и куда",
                icon = SybetecIcons.shield,
                onClick = { actions.onOpenUrl("https://vendor.example/legal/privacy/") },
            )
            SignalHairline()
            MenuRow(
                title = "Условия использования",
                sub = "vendor.example/legal/terms",
                icon = SybetecIcons.external,
                onClick = { actions.onOpenUrl("https://vendor.example/legal/terms/") },
            )
            // Each optional row draws its own hairline before itself. So dividers only ever sit
            // between rows, and none is left after the last row.
            if (developerSupportUrl != null) {
                SignalHairline()
                MenuRow(
                    title = "Поддержка приложения",
                    sub = "Помощь с SYBETEC APP",
                    icon = SybetecIcons.external,
                    onClick = { actions.onOpenUrl(developerSupportUrl) },
                )
            }
            if (supportUrl != null) {
                SignalHairline()
                // The row is labelled as provider support only when the app-support row is shown
                // too, so the two can be told apart. When it appears alone, its title is plain
                // "Поддержка".
                MenuRow(
                    title = if (developerSupportUrl != null) "Поддержка провайдера" else "Поддержка",
                    sub = "Помощь с вашей подпиской",
                    icon = SybetecIcons.external,
                    onClick = { actions.onOpenUrl(supportUrl) },
                )
            }
        }

        SybetecOutlineButton(
            text = if (advanced) "Скрыть технические сведения" else "Технические сведения и лицензии",
            onClick = { advanced = !advanced },
        )
        if (advanced) {
            // A blank coreVersion hides this line, but the licence list below is still built from
            // the same string.
            if (coreVersion.isNotBlank()) {
                Text(coreVersion, color = c.fgDim, style = Sybetec.type.bodySmall)
            }
            SectionLabel("Лицензии")
            Column(modifier = Modifier.fillMaxWidth().signalCard().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The forked-core check must come first. Its name also contains the plain core
                // name, so testing the plain name first would match the fork and show the wrong
                // text.
                if (coreVersion.contains("sing-box-lx")) {
                    Licence("sing-box-lx", "GPL-3.0-or-later · форк sing-box: маршрутизация и все протоколы, кроме TrustTunnel")
                } else if (coreVersion.contains("sing-box")) {
                    Licence("sing-box", "GPL-3.0-or-later · маршрутизация и поддерживаемые протоколы")
                }
                if (coreVersion.contains("TrustTunnel")) {
                    Licence("TrustTunnel", "Apache-2.0 · протокол подключения AdGuard")
                }
                // Xray-core is listed when the string names it, or when it names no sing-box at
                // all. For example, an empty coreVersion gives only this row, with the tunnel-core
                // wording. "sing-box-lx TrustTunnel" gives the fork and TrustTunnel rows and no
                // Xray row.
                if (coreVersion.contains("Xray") || !coreVersion.contains("sing-box")) {
                    Licence("Xray-core", if (coreVersion.contains("sing-box")) "MPL-2.0 · VLESS и XHTTP через libXray" else "MPL-2.0 · ядро туннеля, через официальную обёртку libXray")
                }
                Licence("Inter, Inter Tight, JetBrains Mono", "OFL-1.1 · шрифты")
                Licence("Kotlin, AndroidX, Compose Multiplatform", "Apache-2.0")
                Licence("Базовые списки адресов", "Loyalsoldier/v2ray-rules-dat · MaxMind GeoLite2. Встроены только российские и частные сети.")
                Spacer(Modifier.height(2.dp))
                Text(
                    "SYBETEC APP не связан с разработчиками перечисленных ядер.",
                    color = c.fgMuted,
                    style = Sybetec.type.bodySmall,
                )
            }
        }
        // Adds a 24 dp gap after all content, whether or not the technical section is open.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Draws a two-line licence entry: the name in the label style, above the detail in muted small
 * text, with 2 dp between them.
 */
@Composable
private fun Licence(name: String, detail: String) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(name, color = Sybetec.colors.fg, style = Sybetec.type.label)
        Text(detail, color = Sybetec.colors.fgMuted, style = Sybetec.type.bodySmall)
    }
}
