/*
 * Renders a full-screen, scrollable consent notice. It explains what the app sends to the
 * subscription server, through the VPN and to DNS, and what stays on the device, then offers
 * accept, policy and optional support buttons. The screen keeps no state of its own, and each
 * button only invokes a callback from the caller, so recording consent and opening pages happen
 * elsewhere. Each disclosure row in the card is drawn by a private helper that puts an icon badge
 * beside a title and body.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.SybetecOutlineButton
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.icon.BrandMark
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec

/**
 * These top-level constants hold the policy, terms and support web addresses; the composable below
 * takes callbacks instead of reading them.
 */
const val PRIVACY_POLICY_URL = "https://vpn-service.example/legal/privacy/"
const val TERMS_URL = "https://vpn-service.example/legal/terms/"
const val DEVELOPER_SUPPORT_URL = "https://vpn-service.example/support"

@Composable
fun PrivacyNoticeScreen(
    onAccept: () -> Unit,
    onOpenPolicy: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenSupport: (() -> Unit)? = null,
) {
    // The palette is looked up once here and shared by every background and Text below.
    val c = Sybetec.colors

    // Modifier order matters here. The background comes before the inset paddings, so the fill
    // reaches under the status and navigation bars while the content starts inside them. The
    // scroll comes after the insets so the viewport excludes the bars, and the final padding
    // insets the scrolled content rather than the viewport.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.ink)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Because spacedBy adds 14 dp after this spacer, the logo starts 12 + 14 = 26 dp below the
        // 16 dp top padding, which is 42 dp below the status bar.
        Spacer(Modifier.height(12.dp))

        // A null description marks the logo as decorative, so screen readers skip it.
        Image(
            painter = rememberVectorPainter(BrandMark.vector()),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )

        Text("Ваши данные", color = c.fg, style = Sybetec.type.headline)

        Text(
            "SYBETEC APP подключается к серверам по вашей подписке. " +
                "Вот что при этом передаётся, куда и зачем.",
            color = c.fgDim,
            style = Sybetec.type.body,
        )

        // This card column has no arrangement spacing, so the items are separated only by each
        // row's own 16 dp padding. That leaves 16 + 16 = 32 dp between neighbouring rows.
        Column(
            modifier = Modifier.fillMaxWidth().signalCard(),
        ) {
            Item(
                SybetecIcons.key,
                "Серверу подписки",
                "Идентификатор устройства, его модель и версия системы. По ним оператор " +
                    "подписки считает подключённые устройства и соблюдает их лимит. " +
                    "Идентификатор можно сбросить в настройках.",
            )
            Item(
                SybetecIcons.shield,
                "Через VPN",
                "Соединение с выбранным VPN-сервером зашифровано. Оператор сервера " +
                    "обрабатывает проходящий через него трафик. Само приложение не " +
                    "записывает историю сайтов, DNS-запросы и содержимое трафика.",
            )
            Item(
                SybetecIcons.route,
                "DNS-серверам",
                "Запрашиваемые доменные имена и IP-адрес запроса получает DNS-оператор. " +
                    "Адрес VPN-сервера сначала разрешается системным DNS. Если он недоступен, " +
                    "используется Cloudflare DNS через защищённый HTTPS-запрос.",
            )
            Item(
                SybetecIcons.logs,
                "На этом устройстве",
                "Подписки, настройки и технический журнал хранятся только здесь. В приложении " +
                    "нет рекламы, аналитики и трекеров.",
            )
        }

        Text(
            "Данные получает оператор сервера, который вы выбрали: наша компания " +
                "при использовании сервиса SYBETEC или ваш провайдер. Сервер также видит " +
                "IP-адрес сетевого запроса. Обработка данных на сервере регулируется " +
                "политикой его оператора.",
            color = c.fgDim,
            style = Sybetec.type.bodySmall,
        )

        // This sentence states what tapping accept permits, repeating the identifier, model and
        // system details listed in the first item.
        Text(
            "Нажимая «Согласен», вы разрешаете передачу идентификатора устройства, " +
                "его модели и сведений о системе серверу подписки, которую добавите.",
            color = c.fgMuted,
            style = Sybetec.type.bodySmall,
        )

        // The accept button calls onAccept directly, and nothing here records that the user
        // agreed.
        SybetecButton(
            text = "Согласен, продолжить",
            onClick = onAccept,
            modifier = Modifier.fillMaxWidth(),
        )

        SybetecOutlineButton(
            text = "Политика конфиденциальности",
            onClick = onOpenPolicy,
            modifier = Modifier.fillMaxWidth(),
            leadingIcon = SybetecIcons.external,
        )

        // With the default null handler, no support button is drawn and the column ends after the
        // policy button.
        if (onOpenSupport != null) {
            SybetecOutlineButton(
                text = "Поддержка приложения",
                onClick = onOpenSupport,
                modifier = Modifier.fillMaxWidth(),
                leadingIcon = SybetecIcons.external,
            )
        }
    }
}

/**
 * Each row is a 36 dp badge holding an 18 dp icon, followed by a title over a smaller body text;
 * the row is top-aligned so the badge lines up with the title when the body wraps.
 */
@Composable
private fun Item(icon: ImageVector, title: String, text: String) {
    val c = Sybetec.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(36.dp)
                .background(c.teal.mix(12), Sybetec.shapes.chip),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description because the title next to it already names the item.
            Icon(icon, null, Modifier.size(18.dp), c.mint)
        }
        // weight(1f) gives the text column the width left after the 36 dp badge and the 14 dp gap,
        // so long bodies wrap rather than widening the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, color = c.fg, style = Sybetec.type.label)
            Text(text, color = c.fgDim, style = Sybetec.type.bodySmall)
        }
    }
}
