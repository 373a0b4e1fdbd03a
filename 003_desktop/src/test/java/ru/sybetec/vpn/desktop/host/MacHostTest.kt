/*
 * Runs the macOS jobs through the program's classes against the helper daemon and the panel of
 * stubs/, each body rerun in the bundle JVM. The tests go through the view model's actions and
 * wait on its StateFlows. They compare the daemon's last-tunnel.json with the config App.config
 * builds for the current selection and policy, and they read flag files in the shared state
 * directory. That directory outlives each run, so tests delete the flags they depend on first.
 */
package ru.sybetec.vpn.desktop.host

import androidx.compose.runtime.mutableStateOf
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.sybetec.vpn.core.config.RouteInspection
import ru.sybetec.vpn.core.config.RouteOrigin
import ru.sybetec.vpn.core.config.RouteOutcome
import ru.sybetec.vpn.core.config.RoutingMode
import ru.sybetec.vpn.desktop.DesktopSettingsActions
import ru.sybetec.vpn.desktop.launchStartup
import ru.sybetec.vpn.desktop.update.DesktopUpdates
import ru.sybetec.vpn.desktop.update.UpdateCheckState
import ru.sybetec.vpn.desktop.update.WindowsUpdater
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.state.HelperStateUi
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * The macOS jobs through the program's classes, against the stand-ins of stubs/mac and stubs/panel.
 * Each body runs in a JVM of the bundle stand-in's runtime ([MacHost.run]) on the Swing thread,
 * where the program's Compose calls the view model.
 */
class MacHostTest : BundleTest() {
    /**
     * A connection counts only when the phase is Connected, the daemon's config equals the one
     * expected for the current selection, and the daemon reports the tunnel running.
     */
    private suspend fun App.connect(vm: SybetecViewModel) {
        vm.homeActions.onToggleConnection()
        eventually("connected with the config for the selection") { vm.home.value.phase == TunnelPhase.Connected && tunnel() == config(vm) }
        assertTrue(helper.tunnelRunning())
    }

    @Test
    fun `installing the helper in Settings makes it ready, also after a restart`() = inBundle {
        // The registration flag persists in the shared state, so it is removed to start from a
        // helper that is not installed.
        flag("helper-registered").delete()
        val vm = model()
        assertEquals(HelperStateUi.NotInstalled, vm.settings.value.helper)
        installed(vm)
        assertTrue(flag("helper-registered").isFile)
        // A fresh model reads the same flag and must report Ready at once, as after a restart.
        assertEquals(HelperStateUi.Ready, model().settings.value.helper)
    }

    @Test
    fun `connecting needs the helper, then the daemon runs the config for the node and policy until disconnect`() = inBundle {
        flag("helper-registered").delete()
        val vm = subscribed()
        vm.homeActions.onToggleConnection()
        // Without the helper the start fails with the text Home shows, and the daemon never gets a
        // config.
        assertEquals("Служба туннеля не установлена — включите её в настройках приложения", vm.home.until { it.phase == TunnelPhase.Failed }.errorText)
        assertNull(tunnel())

        // installed returns the same model, so it can be passed straight to connect.
        connect(installed(vm))
        // The config carries the vless node and the ads.localhost block that the panel's routing
        // profile supplies.
        assertTrue("\"protocol\":\"vless\"" in tunnel()!! && "domain:ads.localhost" in tunnel()!!)
        vm.homeActions.onToggleConnection()
        vm.home.until { it.phase == TunnelPhase.Disconnected }
        assertFalse(helper.tunnelRunning())
    }

    @Test
    fun `picking another server while connected reconnects to it`() = inBundle {
        val vm = installed(subscribed())
        connect(vm)
        // Selecting another node while connected must reconnect without a toggle.
        vm.serverActions.onSelect(vm.servers.value.servers.single { it.protocol.contains("trojan", ignoreCase = true) }.id)
        eventually("reconnected to the trojan server") { "\"protocol\":\"trojan\"" in tunnel().orEmpty() && tunnel() == config(vm) }
        vm.home.until { it.phase == TunnelPhase.Connected }
        assertTrue(helper.tunnelRunning())
    }

    @Test
    fun `the routing mode and lists go into the next config`() = inBundle {
        val vm = installed(subscribed())
        connect(vm)
        val before = tunnel()
        with(vm.routingActions) {
            onModeChange(RoutingMode.Manual)
            onDirectDomainsChange("domain:direct.test")
            onDirectIpsChange("198.51.100.1/32")
            onProxyDomainsChange("domain:proxy.test")
            onProxyIpsChange("198.51.100.2/32")
            onBlockDomainsChange("domain:block.test")
            onBlockIpsChange("198.51.100.3/32")
        }
        // Routing edits leave the running config alone; they reach the daemon only on the next
        // connect.
        assertEquals(before, tunnel())
        vm.homeActions.onToggleConnection()
        vm.home.until { it.phase == TunnelPhase.Disconnected }
        connect(vm)
        assertNotEquals(before, tunnel())
        val config = Json.parseToJsonElement(tunnel()!!).jsonObject
        assertEquals("direct", config["outbounds"]!!.jsonArray[0].jsonObject["tag"]!!.jsonPrimitive.content)
        val rules = config["routing"]!!.jsonObject["rules"]!!.jsonArray.map { it.jsonObject }
        listOf("direct" to "domain:direct.test", "direct" to "198.51.100.1/32", "proxy" to "domain:proxy.test",
            "proxy" to "198.51.100.2/32", "block" to "domain:block.test", "block" to "198.51.100.3/32").forEach { (tag, entry) ->
            assertTrue(rules.any { it["outboundTag"]!!.jsonPrimitive.content == tag && "\"$entry\"" in "$it" }, "$tag $entry in $rules")
        }
    }

    @Test
    fun `a domain is checked against the rules`() = inBundle {
        val vm = subscribed()
        with(vm.routingActions) {
            onDomainToCheckChange("ads.localhost")
            onInspectDomain()
            // ads.localhost is blocked by the panel's rule, so the origin is Provider.
            assertEquals(RouteInspection(RouteOutcome.Block, "domain:ads.localhost", RouteOrigin.Provider), vm.routing.value.domainInspection)
            onDomainToCheckChange("www.blocked.test")
            onInspectDomain()
            onBlockDomainsChange("domain:ads.localhost\ndomain:blocked.test")
            assertEquals(RouteInspection(RouteOutcome.Block, "domain:blocked.test", RouteOrigin.User), vm.routing.value.domainInspection)
            onDomainToCheckChange("not a domain")
            onInspectDomain()
            // Text that is not a domain yields Invalid with no rule or origin.
            assertEquals(RouteInspection(RouteOutcome.Invalid), vm.routing.value.domainInspection)
        }
    }

    @Test
    fun `reset brings back the subscription's rules`() = inBundle {
        val vm = subscribed()
        // Snapshot of the routing state before any edit, to compare after the reset.
        val panel = vm.routing.value
        vm.routingActions.onModeChange(RoutingMode.Manual)
        vm.routingActions.onBlockDomainsChange("domain:block.test")
        assertTrue(vm.routing.value.editedByUser && vm.routing.value.mode == RoutingMode.Manual)
        vm.routingActions.onResetToPanel()
        assertEquals(panel, vm.routing.value)
        // The reset also clears the stored user routing.
        assertNull(vm.store.userRouting)
    }

    @Test
    fun `geo lists come from the routing profile's links, a failing link shows its message`() = inBundle {
        val vm = subscribed()
        listOf("geoip.dat", "geosite.dat").forEach { File(geo, it).delete() }
        vm.routingActions.onUpdateGeo()
        // Right after the request the update is running and no old message is shown.
        assertEquals(true to null, vm.routing.value.let { it.geoUpdating to it.geoMessage })
        assertEquals("Списки обновлены", vm.routing.until { !it.geoUpdating }.geoMessage)
        // The downloaded lists must be byte-identical to the panel's files.
        listOf("geoip.dat", "geosite.dat").forEach { assertTrue(File(geo, it).readBytes() contentEquals File(panelData, it).readBytes(), it) }

        // Adds the "bad" subscription to the same model; its routing profile points the geo links
        // at missing files.
        subscribed("bad", vm)
        vm.serverActions.onSelect(vm.servers.value.servers.single { it.name == "Bad geo" }.id)
        // Selecting the node may start its own geo update, which must finish before the manual
        // one.
        vm.routing.until { !it.geoUpdating }
        vm.routingActions.onUpdateGeo()
        assertEquals(true to null, vm.routing.value.let { it.geoUpdating to it.geoMessage })
        assertEquals("Не удалось обновить списки. Проверьте сеть и повторите загрузку", vm.routing.until { !it.geoUpdating }.geoMessage)
        // A failed update keeps the lists already in place.
        assertTrue(File(geo, "geoip.dat").readBytes() contentEquals File(panelData, "geoip.dat").readBytes())
    }

    @Test
    fun `with launch at login and auto-connect on, a minimized start connects`() = inBundle {
        flag("login-item").delete()
        val vm = installed(subscribed())
        connect(vm)
        val startup = startup()
        // The updates object is built only because DesktopSettingsActions needs one; it is given
        // its own folder in the data directory and a no-op callback.
        val updates = DesktopUpdates(WindowsUpdater("1.0.0", File(dir, "updates")), "1.0.0") {}
        val settings = DesktopSettingsActions(vm, CoroutineScope(Dispatchers.Main), startup, updates, mutableStateOf(UpdateCheckState(false)))
        settings.onLaunchAtLoginChange(true)
        settings.onAutoConnectOnLaunchChange(true)
        startup.state.until { it.launchAtLogin && it.autoConnect && !it.busy }
        assertTrue(flag("login-item").isFile)
        // Stops the first model before a second one starts over the same data.
        vm.shutdownAndWait()
        // Deleting the old config means only a config written after the new launch can satisfy the
        // check below.
        lastTunnel.delete()

        val next = model()
        val nextStartup = startup()
        // The minimized start is the login-item path, which must connect on its own with
        // auto-connect on.
        launchStartup(nextStartup, arrayOf("--minimized"), next)
        eventually("connected at launch") { next.home.value.phase == TunnelPhase.Connected && tunnel() == config(next) }
        assertTrue(nextStartup.state.value.launchAtLogin && helper.tunnelRunning())
    }

    @Test
    fun `quitting with the tunnel up stops it before the application exits`() = inBundle {
        val vm = installed(subscribed())
        connect(vm)
        // `quit` gives the daemon's tunnel state at the moment the application exited, which must
        // be stopped.
        assertFalse(quit(vm) { helper.tunnelRunning() }, "tunnel still running at exit")
        // The first phase that is not Connected must be Disconnected.
        assertEquals(TunnelPhase.Disconnected, vm.home.until { it.phase != TunnelPhase.Connected }.phase)
    }
}
