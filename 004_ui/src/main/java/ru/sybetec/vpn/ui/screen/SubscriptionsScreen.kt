/*
 * Renders the subscription list: a title row with an add action, one card per subscription keyed
 * by id, and an empty-state card when the list is empty. Deleting takes two steps. A card's delete
 * tap only stores that subscription in local state, and the dialog shown for that state calls
 * actions.onDelete and then clears it. Each card shows traffic through formatBytes, along with
 * expiry, node count and the update label. While a card's subscription is the one being refreshed,
 * its delete and refresh controls are disabled. Every user event leaves through
 * SubscriptionsActions, and the only state the screen holds is the pending confirmation.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.sybetec.vpn.design.component.SybetecButton
import ru.sybetec.vpn.design.component.SignalBadge
import ru.sybetec.vpn.design.component.TrafficBar
import ru.sybetec.vpn.design.modifier.signalCard
import ru.sybetec.vpn.design.theme.Sybetec
import ru.sybetec.vpn.ui.state.SubscriptionUi
import ru.sybetec.vpn.ui.state.SubscriptionsUiState

@Composable
fun SubscriptionsScreen(state: SubscriptionsUiState, actions: SubscriptionsActions, modifier: Modifier = Modifier) {
  // This holds the subscription awaiting delete confirmation, and null means no dialog is shown.
  // It uses remember rather than rememberSaveable, so a pending confirmation is dropped if the
  // activity is recreated.
  var confirming by remember { mutableStateOf<SubscriptionUi?>(null) }

  confirming?.let { sub ->
    DeleteSubscriptionDialog(
      title = sub.title,
      onConfirm = remember(actions, sub) { { confirming = null; actions.onDelete(sub.id) } },
      onDismiss = remember { { confirming = null } },
    )
  }

  LazyColumn(
    modifier = modifier.fillMaxSize().padding(horizontal = 16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    item {
      ScreenTitle("Подписки", action = "Добавить", onAction = actions::onAdd)
    }
    // Keying by id ties item state to the subscription rather than its position. LazyColumn throws
    // if two subscriptions share an id.
    items(state.subscriptions, key = { it.id }) { sub ->
      SubscriptionCard(
        subscription = sub,
        refreshing = sub.id == state.refreshingId,
        onRefresh = remember(actions, sub) { { actions.onRefresh(sub.id) } },
        onOpen = remember(actions, sub) { { actions.onOpen(sub.id) } },
        onDelete = remember(sub) { { confirming = sub } },
      )
    }
    // The empty-state card is added after the title item. Both its button and the title action
    // route to onAdd.
    if (state.subscriptions.isEmpty()) {
      item {
        Column(
          modifier = Modifier.fillMaxWidth().signalCard().padding(24.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          Text("Подписок пока нет", color = Sybetec.colors.fg, style = Sybetec.type.title)
          if (state.showProviderExplanation) {
            Text(
              "Добавьте ссылку своего провайдера. Приложение не выдаёт подписки и не содержит серверов.",
              color = Sybetec.colors.fgDim,
              style = Sybetec.type.bodySmall,
            )
          }
          SybetecButton("Вставить ссылку", onClick = actions::onAdd)
        }
      }
    }
  }
}

@Composable
internal fun SubscriptionCard(
  subscription: SubscriptionUi,
  refreshing: Boolean,
  onRefresh: () -> Unit,
  onOpen: () -> Unit,
  onDelete: () -> Unit,
) {
  val c = Sybetec.colors
  // The whole card opens the subscription on tap. The delete and refresh texts below have their
  // own clickable modifiers, so their taps do not open the card.
  Column(
    modifier = Modifier.fillMaxWidth().signalCard(interactive = true, vip = subscription.isVip)
      .clickable(onClick = onOpen).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(subscription.title, color = c.fg, style = Sybetec.type.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subscription.host, color = c.fgMuted, style = Sybetec.type.mono, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
      if (subscription.isVip) SignalBadge("VIP", c.vip)
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
      // Only limited plans get a progress bar. Unlimited plans show used traffic in the text
      // alone.
      if (!subscription.unlimited) {
        TrafficBar(subscription.usedFraction)
      }
      Row(verticalAlignment = Alignment.Top) {
        Text(
          if (subscription.unlimited) {
            "∞ Без лимита · ${formatBytes(subscription.usedBytes)}"
          } else {
            "${formatBytes(subscription.usedBytes)} из ${formatBytes(subscription.totalBytes)}"
          },
          modifier = Modifier.weight(1f),
          color = if (subscription.unlimited) c.mint else c.fgDim,
          style = Sybetec.type.bodySmall,
        )
        Text(
          subscription.expiresInDays?.let { "Осталось $it дн." } ?: "Без срока",
          color = c.fgDim,
          style = Sybetec.type.bodySmall,
        )
      }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
      SignalBadge("${subscription.nodeCount} узлов", c.teal)
      Text(
        subscription.updatedLabel, modifier = Modifier.weight(1f),
        color = c.fgMuted, style = Sybetec.type.bodySmall,
      )
      Text(
        "Удалить",
        modifier = Modifier.clickable(enabled = !refreshing, onClick = onDelete).padding(4.dp),
        color = if (refreshing) c.fgMuted else c.danger,
        style = Sybetec.type.label,
      )
      Text(
        if (refreshing) "Обновляем…" else "Обновить",
        modifier = Modifier.clickable(enabled = !refreshing, onClick = onRefresh).padding(4.dp),
        color = if (refreshing) c.fgMuted else c.teal,
        style = Sybetec.type.label,
      )
    }
  }
}

@Composable
private fun DeleteSubscriptionDialog(title: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
  val c = Sybetec.colors
  // Back presses and taps outside the dialog call onDismiss, which clears confirming just like the
  // cancel button does.
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      Text("Удалить", modifier = Modifier.clickable(onClick = onConfirm).padding(12.dp), color = c.danger, style = Sybetec.type.label)
    },
    dismissButton = {
      Text("Отмена", modifier = Modifier.clickable(onClick = onDismiss).padding(12.dp), color = c.fgDim, style = Sybetec.type.label)
    },
    title = { Text("Удалить подписку?", color = c.fg, style = Sybetec.type.title) },
    text = {
      Text(
        "«$title» и её серверы пропадут из приложения. Если VPN сейчас подключён через эту подписку, он отключится. " +
          "Саму подписку у провайдера это не отменяет — её можно добавить снова по той же ссылке.",
        color = c.fgDim,
        style = Sybetec.type.bodySmall,
      )
    },
    containerColor = c.surface,
  )
}

// Двоичные единицы (шаг 1024), один знак после запятой отбрасыванием; null — «—».
fun formatBytes(bytes: Long?): String {
  // A null size prints as a dash instead of throwing.
  if (bytes == null) return "—"

  val units = listOf("Б", "КиБ", "МиБ", "ГиБ", "ТиБ")
  var value = bytes.toDouble()
  var unitIndex = 0
  // Division stops at the last unit. For example, 5 × 1024^5 bytes stays in ТиБ and prints as
  // 5120. Negative input never enters the loop and prints as whole bytes.
  while (value >= 1024.0 && unitIndex < units.lastIndex) {
    value /= 1024.0
    unitIndex++
  }

  // This truncates to one decimal rather than rounding. For example, 1900 bytes becomes 1.855…
  // КиБ, then 18.55 → 18 → 1.8.
  val rounded = (value * 10).toLong() / 10.0

  // Байты и значения от 100 — целым числом, остальное с десятичной запятой.
  val number = if (unitIndex == 0 || rounded >= 100) {
    rounded.toLong().toString()
  } else {
    // Double.toString always keeps a decimal, so exactly 1024 bytes prints as "1,0 КиБ" and 1900
    // bytes prints as "1,8 КиБ".
    rounded.toString().replace('.', ',')
  }
  return "$number ${units[unitIndex]}"
}
