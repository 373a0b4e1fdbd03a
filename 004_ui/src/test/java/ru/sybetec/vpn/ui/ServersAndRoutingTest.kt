/*
 * Drives server selection, the connect toggle, latency checks and routing edits through the view
 * model against the harness fakes. Results are read from the store, the recorded tunnel calls and
 * the published states. A seeded subscription gives two servers, Alpha then Beta.
 */
package ru.sybetec.vpn.ui

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.LatencyUi
import ru.sybetec.vpn.ui.state.TunnelPhase

class ServersAndRoutingTest : ViewModelHarness() {

    @Test
    fun selectionPersistsAndSwitchesOnlyWhileConnected() {
        seedSubscription()
        val vm = viewModel()
        // The seeded subscription lists Alpha first, and Alpha is also the initial selection.
        val (alpha, beta) = vm.servers.value.servers.map { it.id }

        vm.serverActions.onSelect(beta)
        assertEquals(beta, store.selectedServerKey)
        assertEquals(beta, vm.servers.value.selectedId)
        assertEquals("Beta", vm.home.value.selectedServer?.name)
        // While disconnected, a selection is saved and shown but never touches the tunnel.
        assertTrue(tunnel.calls.isEmpty())

        tunnel.snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
        vm.serverActions.onSelect(alpha)
        assertEquals(alpha, store.selectedServerKey)
        // While connected, choosing another server disconnects and then connects the new one. The
        // home state ends Connected, and the new server is recorded as last connected.
        assertEquals(listOf("disconnect", "connect Alpha"), tunnel.calls)
        assertEquals(TunnelPhase.Connected, vm.home.value.phase)
        assertEquals(alpha, store.lastConnectedServerKey)

        // Tapping the server already in use does not drop the connection.
        vm.serverActions.onSelect(alpha)
        assertEquals(2, tunnel.calls.size)
    }

    @Test
    fun toggleConnectsTheSelectedServerOrAsksForASubscription() {
        val vm = viewModel()
        vm.homeActions.onToggleConnection()
        // Without any subscription, the toggle fails at once with a message and makes no tunnel
        // call.
        assertEquals(TunnelPhase.Failed, vm.home.value.phase)
        assertEquals("Сначала добавьте подписку", vm.home.value.errorText)
        assertTrue(tunnel.calls.isEmpty())

        seedSubscription()
        vm.homeActions.onToggleConnection()
        assertEquals(listOf("connect Alpha"), tunnel.calls)
        // A successful connect records the selected server as last connected, and the settings
        // state shows it as the label.
        assertEquals(store.selectedServerKey, store.lastConnectedServerKey)
        assertEquals("Alpha", vm.settings.value.lastConnectedServerLabel)

        // A second toggle while connected only disconnects.
        vm.homeActions.onToggleConnection()
        assertEquals(listOf("connect Alpha", "disconnect"), tunnel.calls)
        assertEquals(TunnelPhase.Disconnected, vm.home.value.phase)
    }

    @Test
    fun latencyCheckIsBlockedWhileConnected() {
        seedSubscription()
        platform.supportsLatency = true
        tunnel.snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
        val vm = viewModel()

        // While connected, the check is refused with a reason; nothing is probed and no results
        // are stored.
        vm.serverActions.onCheckLatency()
        assertNotNull(vm.servers.value.latencyBlockedReason)
        assertTrue(vm.servers.value.latency.isEmpty())
        assertTrue(platform.probed.isEmpty())

        tunnel.snapshot.value = TunnelSnapshot(TunnelStatus.Disconnected)
        // The reason clears as soon as the tunnel reports Disconnected, with no further action.
        assertNull(vm.servers.value.latencyBlockedReason)
        vm.serverActions.onCheckLatency()
        // Probing finishes asynchronously, so the test waits until measuring has stopped and both
        // servers have results, each expected to read 42 ms.
        val measured = vm.servers.await { !it.measuring && it.latency.size == 2 }
        assertEquals(setOf("a.example", "b.example"), platform.probed.toSet())
        assertEquals(vm.servers.value.servers.associate { it.id to LatencyUi.Millis(42) }, measured.latency)
    }

    @Test
    fun routingEditsPersistAndArePublished() {
        seedSubscription()
        val vm = viewModel()
        val actions = vm.routingActions

        actions.onModeChange(RoutingMode.Manual)
        // Domains are split by line, trimmed, and blank lines are dropped, so this three-line text
        // yields two names.
        actions.onDirectDomainsChange("a.example\n\n  b.example ")
        actions.onBlockIpsChange("10.0.0.0/8")

        val saved = assertNotNull(store.userRouting)
        assertEquals(RoutingMode.Manual, saved.mode)
        assertEquals(listOf("a.example", "b.example"), saved.directDomains)
        assertEquals(listOf("10.0.0.0/8"), saved.blockIps)
        val shown = vm.routing.value
        assertEquals(RoutingMode.Manual, shown.mode)
        // The field keeps what the user typed; the store keeps the parsed rules.
        assertEquals("a.example\n\n  b.example ", shown.directDomains)
        assertEquals("10.0.0.0/8", shown.blockIps)
        // Any edit marks the rules as the user's own.
        assertTrue(shown.editedByUser)

        // Reset removes the saved user rules and shows the subscription's routing again: mode All,
        // no direct domains, not marked as edited, and a journal entry.
        actions.onResetToPanel()
        assertNull(store.userRouting)
        assertFalse(vm.routing.value.editedByUser)
        assertFalse(vm.routing.value.sourceLabel.orEmpty().startsWith("Ваши правила"))
        assertEquals(RoutingMode.All, vm.routing.value.mode)
        assertEquals("", vm.routing.value.directDomains)
        assertEquals("Маршрутизация сброшена к настройкам подписки", vm.logs.value.entries.first().message)
    }
}
