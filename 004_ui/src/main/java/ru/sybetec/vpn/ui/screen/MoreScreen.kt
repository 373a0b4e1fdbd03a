/*
 * Builds the scrollable "More" menu as one column: a title, a connection card, an app card and a
 * centered version footer. Navigation rows call actions.onOpen with a Route, while the update row
 * calls the caller's onCheckUpdates instead. Which rows appear, and what they say, depends only on
 * the parameters; the screen holds no state of its own apart from its scroll position.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.MenuRow
import ru.sybetec.vpn.design.component.SectionLabel
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.nav.Route

/**
 * «Ещё»: переходы к маршрутизации, приложениям, настройкам, журналу,
 * проверке обновлений и «О приложении».
 */
@Composable
fun MoreScreen(
  actions: MoreActions,
  modifier: Modifier = Modifier,
  routingSummary: String? = "Весь трафик",
  appsSummary: String? = null,
  showApps: Boolean = true,
  versionName: String = "1.0.0",
  coreVersion: String = "",
  updatesSupported: Boolean = false,
  storeUpdates: Boolean = false,
  checkingUpdates: Boolean = false,
  updateStatus: String? = null,
  onCheckUpdates: () -> Unit = {},
) {
  // Spacing of 14 dp separates the title, section labels, cards and footer, not the rows inside a
  // card.
  Column(
    modifier = modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
  ) {
    ScreenTitle("Ещё")

    SectionLabel("Подключение")
    Column(
      Modifier
        .fillMaxWidth()
        .signalCard(),
    ) {
      MenuRow("Маршрутизация", onClick = { actions.onOpen(Route.Routing) }, sub = "Какие сайты открывать через VPN", value = routingSummary, icon = SybetecIcons.route)
      // The divider sits inside the condition, so hiding the apps row leaves no stray line under
      // routing.
      if (showApps) {
        SignalHairline()
        // A non-null appsSummary replaces the default subtitle.
        MenuRow("Приложения", onClick = { actions.onOpen(Route.Apps) }, sub = appsSummary ?: "Какие приложения идут через VPN", icon = SybetecIcons.apps)
      }
    }

    SectionLabel("Приложение")
    Column(
      Modifier
        .fillMaxWidth()
        .signalCard(),
    ) {
      // storeUpdates takes precedence in the title: with both storeUpdates and checkingUpdates
      // true, the store title is shown.
      if (updatesSupported || storeUpdates) {
        // Taps are ignored while checkingUpdates is true, so a running check cannot be started
        // again; updateStatus, when non-null, overrides either default subtitle.
        MenuRow(
          title = if (storeUpdates) {
            "Обновления в App Store"
          } else if (checkingUpdates) {
            "Проверяем обновления…"
          } else {
            "Проверить обновления"
          },
          onClick = { if (!checkingUpdates) onCheckUpdates() },
          sub = updateStatus ?: if (storeUpdates) {
            "Открыть страницу SYBETEC APP"
          } else {
            "Найти новую версию приложения"
          },
          icon = SybetecIcons.refresh,
        )
        // This divider exists only together with the update row, so the settings row opens the
        // card when updates are off.
        SignalHairline()
      }
      MenuRow("Настройки", onClick = { actions.onOpen(Route.Settings) }, sub = "Оформление и обновления подписок", icon = SybetecIcons.settings)
      SignalHairline()
      MenuRow("Журнал", onClick = { actions.onOpen(Route.Logs) }, sub = "Для проверки неполадок", icon = SybetecIcons.logs)
      SignalHairline()
      // versionName appears both here as the row value and in the footer below.
      MenuRow("О приложении", onClick = { actions.onOpen(Route.About) }, sub = "Версия, лицензии, поддержка", value = versionName, icon = SybetecIcons.info)
    }

    Text(
      text = "SYBETEC APP $versionName",
      color = Sybetec.colors.fgMuted,
      style = Sybetec.type.bodySmall,
      modifier = Modifier
        .fillMaxWidth()
        .padding(vertical = 8.dp),
      textAlign = TextAlign.Center,
    )
  }
}
