/*
 * Checks the view model's log journal and what happens when saving a selection fails, using the
 * shared harness with its store, tunnel, platform and now value.
 */
package ru.sybetec.vpn.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStatus

class JournalAndSaveTest : ViewModelHarness() {

    @Test
    fun journalIsNewestFirstAndCappedAt200() {
        val vm = viewModel()
        // 205 entries go in and the journal keeps the newest 200, so m0 to m4 are dropped and m5
        // is the oldest left.
        repeat(205) { vm.log("Инфо", "m$it") }

        val messages = vm.logs.value.entries.map { it.message }
        assertEquals(200, messages.size)
        assertEquals("m204", messages.first())
        assertEquals("m5", messages.last())
    }

    @Test
    fun copyGivesOneTimedLinePerEntryAndClearEmpties() {
        val vm = viewModel()
        vm.log("Инфо", "первая")
        vm.log("Внимание", "вторая")
        // Both entries are expected to carry the harness time now, formatted in the system zone.
        val time = DateTimeFormatter.ofPattern("HH:mm:ss").format(Instant.ofEpochSecond(now).atZone(ZoneId.systemDefault()))

        vm.logsActions.onCopy()
        // Copy puts the newest entry first, one line per entry as time, level and message, with
        // lines joined by newlines.
        assertEquals("$time Внимание: вторая\n$time Инфо: первая", platform.clipboard)

        vm.logsActions.onClear()
        assertTrue(vm.logs.value.entries.isEmpty())
    }

    @Test
    fun failedSaveShowsItsMessageAndChangesNothing() {
        seedSubscription()
        tunnel.snapshot.value = TunnelSnapshot(TunnelStatus.Connected)
        val vm = viewModel()
        val before = store.selectedServerKey
        val other = vm.servers.value.servers.last().id
        assertNull(vm.home.value.errorText)

        // With writes failing, selecting another server while connected must leave the selection,
        // the saved key and the tunnel untouched. It must also report the error on home and in the
        // journal.
        settings.failWrites = true
        vm.serverActions.onSelect(other)

        val message = "Не удалось сохранить подписку на устройстве"
        assertEquals(message, vm.home.value.errorText)
        assertEquals("Ошибка" to message, vm.logs.value.entries.first().let { it.level to it.message })
        assertEquals(before, store.selectedServerKey)
        assertEquals(before, vm.servers.value.selectedId)
        assertTrue(tunnel.calls.isEmpty())
    }
}
