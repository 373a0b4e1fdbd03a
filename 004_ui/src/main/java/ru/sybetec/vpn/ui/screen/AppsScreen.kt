/*
 * Renders a screen for choosing which applications send their traffic through the VPN tunnel,
 * drawn from an AppsUiState snapshot, with every user input forwarded to AppsActions. The screen
 * keeps no state of its own: the mode choice, search field, reconnect button and per-app switches
 * all read from state and call back into actions, and the caller recomposes with a new state. A
 * refresh is requested on entry and whenever the mode changes. The searchable app list is shown
 * only outside All mode, with icons from an optional caller-supplied composable keyed by package
 * name.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.core.config.ApplicationMode
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.ChoiceRow
import ru.sybetec.vpn.design.component.SectionLabel
import ru.sybetec.vpn.design.component.SignalHairline
import ru.sybetec.vpn.design.component.StatusDot
import ru.sybetec.vpn.design.icon.SybetecIcons
import ru.sybetec.vpn.design.modifier.mix
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.AppsUiState

@Composable
fun AppsScreen(
  state: AppsUiState,
  actions: AppsActions,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
  applicationIcon: @Composable ((String) -> Unit)? = null,
) {
  val c = Sybetec.colors
  // Keyed on actions and state.mode, so onRefresh runs on first composition and again when the
  // mode or the actions object changes, but not on search or toggle changes.
  LaunchedEffect(actions, state.mode) { actions.onRefresh() }
  Column(modifier.fillMaxSize()) {
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Box(
        Modifier.size(48.dp).clip(CircleShape).background(c.tint.mix(4)).clickable(onClick = onBack),
        contentAlignment = Alignment.Center,
      ) { Icon(SybetecIcons.back, "Назад", Modifier.size(20.dp), c.fg) }
      Text(
        "Приложения",
        Modifier.weight(1f),
        color = c.fg,
        style = Sybetec.type.headline,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
    LazyColumn(
      modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      item { Spacer(Modifier.height(2.dp)) }
      item {
        Column(Modifier.fillMaxWidth().signalCard()) {
          // One ChoiceRow per ApplicationMode entry in declaration order, with a hairline before
          // every row except the first, so three modes give two dividers.
          ApplicationMode.entries.forEachIndexed { index, mode ->
            if (index > 0) SignalHairline()
            ChoiceRow(
              title = mode.title(),
              selected = state.mode == mode,
              onClick = { actions.onModeChange(mode) },
              note = mode.subtitle(),
            )
          }
        }
      }
      item {
        // When pendingChanges is set, the text says the choice is saved and the VPN must be
        // reconnected. Otherwise it says the choice is saved automatically, applied on connect,
        // and that domain and IP rules stay in force.
        Text(
          if (state.pendingChanges) {
            "Выбор сохранён. Переподключите VPN, чтобы применить изменения."
          } else {
            "Выбор сохраняется автоматически и применяется при подключении. Правила доменов и IP остаются в силе."
          },
          color = c.fgMuted,
          style = Sybetec.type.bodySmall,
        )
      }
      if (state.pendingChanges) item {
        SybetecButton(
          "Переподключить VPN",
          actions::onApply,
          enabled = state.mode != ApplicationMode.Only || state.apps.any { it.selected },
        )
      }
      // In All mode the search field, counter and list are left out entirely.
      if (state.mode != ApplicationMode.All) {
        item {
          OutlinedTextField(
            value = state.searchQuery,
            onValueChange = actions::onSearchChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Поиск") },
            singleLine = true,
          )
        }
        item {
          SectionLabel(
            "${if (state.mode == ApplicationMode.Only) "Через VPN" else "В обход VPN"} · выбрано ${state.apps.count { it.selected }}",
          )
        }
        if (state.loading) item {
          Text("Загружаем список приложений…", color = c.fgMuted, style = Sybetec.type.bodySmall)
        }
        // Waits for loading to finish, so the still-empty list during a load does not trigger this
        // prompt.
        if (!state.loading && state.mode == ApplicationMode.Only && state.apps.none { it.selected }) item {
          Text("Выберите хотя бы одно приложение для VPN.", color = c.fgMuted, style = Sybetec.type.bodySmall)
        }
        // Case-insensitive substring match on either the label or the package name. An empty query
        // matches every app.
        val apps = state.apps.filter {
          it.label.contains(state.searchQuery, true) || it.packageName.contains(state.searchQuery, true)
        }
        // Covers both an empty loaded list and a query that matches nothing, and is suppressed
        // while loading.
        if (!state.loading && apps.isEmpty()) item {
          Text("Приложения не найдены", color = c.fgMuted, style = Sybetec.type.bodySmall)
        }
        // Package names as keys keep row identity stable while filtering changes the list.
        // Duplicate package names would make LazyColumn throw.
        items(apps, key = { it.packageName }) { app ->
          Column(Modifier.fillMaxWidth().signalCard()) {
            Row(
              Modifier.fillMaxWidth().clickable { actions.onToggleApp(app.packageName) }.padding(vertical = 8.dp),
              verticalAlignment = Alignment.CenterVertically,
              horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
              // Without an icon provider, a 32dp spacer keeps the text column aligned.
              applicationIcon?.let { it(app.packageName) } ?: Spacer(Modifier.size(32.dp))
              Column(Modifier.weight(1f)) {
                Text(app.label, color = c.fg, style = Sybetec.type.bodyStrong)
                Text(app.packageName, color = c.fgFaint, style = Sybetec.type.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
              }
              Switch(app.selected, { actions.onToggleApp(app.packageName) }, thumbContent = { StatusDot(app.selected, true) })
            }
          }
        }
      }
      item { Spacer(Modifier.height(24.dp)) }
    }
  }
}

/**
 * The when is exhaustive over the three modes, so a new mode will not compile until it gets a
 * title here.
 */
private fun ApplicationMode.title() = when (this) {
  ApplicationMode.All -> "Все приложения"
  ApplicationMode.Only -> "Только выбранные"
  ApplicationMode.Bypass -> "Все, кроме выбранных"
}

/**
 * The note under each mode says which traffic goes through the tunnel and which goes directly.
 * Like title, it must cover every mode.
 */
private fun ApplicationMode.subtitle() = when (this) {
  ApplicationMode.All -> "Через туннель идёт трафик всех приложений"
  ApplicationMode.Only -> "Остальные идут напрямую"
  ApplicationMode.Bypass -> "Выбранные идут напрямую"
}
