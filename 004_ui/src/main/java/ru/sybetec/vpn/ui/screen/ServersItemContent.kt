/*
 * Renders one server row of a lazy list by casting items[index] to ServerUi, marking it selected
 * when its id equals state.selectedId, and reading its latency from state.latency, which yields
 * null for servers missing from the map.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import ru.sybetec.vpn.ui.state.ServerUi
import ru.sybetec.vpn.ui.state.ServersUiState

internal class ServersItemContent(
  private val items: List<*>,
  private val state: ServersUiState,
  private val actions: ServersActions,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
      val server = items[index] as ServerUi
      val selected = server.id == state.selectedId
      val latency = state.latency[server.id]
      // The callback instance is reused across recompositions until actions or server changes.
      val onSelect = remember(actions, server) { { actions.onSelect(server.id) } }
      ServerRow(server, selected, latency, onSelect)
  }
}
