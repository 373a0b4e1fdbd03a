/*
 * Checks the App Store build inside a bundle of that layout, where AppStoreTunnelController drives
 * the extension library instead of the helper daemon. The library and the test talk through flag
 * files in the shared state directory. vpn-configuration.json holds the installed provider
 * configuration. vpn-session exists while the tunnel is up, kill-switch mirrors the kill switch,
 * and vpn-refuse-start makes the next start fail with its text. Each test compares the view
 * model's state with these files, using the same AppleProviderConfig.build and policy the program
 * uses to predict what it must install.
 */
package ru.sybetec.vpn.desktop.host

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import ru.sybetec.vpn.core.config.AppleProviderConfig
import ru.sybetec.vpn.desktop.AppBundle
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.state.TunnelPhase

/**
 * The App Store build's jobs through the program's classes, in a bundle of the App Store layout:
 * AppStoreTunnelController over TunnelBridge and the extension's stand-in libaibattunnel.dylib.
 */
class AppStoreHostTest : BundleTest(appStore = true) {
    /** The provider configuration the extension stand-in keeps. */
    private fun App.installed() = Json.decodeFromString<Map<String, String>>(flag("vpn-configuration.json").readText())

    /** What the program should install for the selected node and the model's routing. */
    private fun App.expected(vm: SybetecViewModel) = vm.routingSelection.geoSources().let { (geoIp, geoSite) ->
        AppleProviderConfig.build(vm.store.resolveSelectedNode()!!, policy(vm), geoIp, geoSite)
    }

    @Test
    fun `connect installs the node's configuration, a new server replaces it, quitting stops the tunnel first`() = inBundle {
        // The bundle was made with the app-store argument, so AppBundle must report the App Store
        // layout.
        assertTrue(AppBundle.isAppStoreBuild)
        // The state directory is shared by every run of this class, so a session flag left by
        // another test is removed first.
        flag("vpn-session").delete()
        val vm = subscribed()
        vm.homeActions.onToggleConnection()
        // Waiting for the uptime as well makes the comparison happen only once the connection is
        // fully reported.
        vm.home.until { it.phase == TunnelPhase.Connected && it.uptime != null }
        assertEquals(expected(vm), installed())
        assertTrue("\"type\":\"vless\"" in installed()["router"]!!)
        vm.homeActions.onToggleConnection()
        vm.home.until { it.phase == TunnelPhase.Disconnected }
        assertFalse(flag("vpn-session").exists())

        vm.homeActions.onToggleConnection()
        vm.home.until { it.phase == TunnelPhase.Connected }
        // `single` fails unless exactly one server's protocol mentions trojan.
        vm.serverActions.onSelect(vm.servers.value.servers.single { it.protocol.contains("trojan", ignoreCase = true) }.id)
        // The switch to the new server happens asynchronously, so this polls until the connection
        // is back and the installed router config matches the trojan node.
        eventually("connected with the trojan server's configuration") {
            vm.home.value.phase == TunnelPhase.Connected && "\"type\":\"trojan\"" in installed()["router"]!! && installed() == expected(vm)
        }
        // `quit` returns what the lambda saw when exitApplication ran, so the session flag must
        // already be gone at that moment.
        assertFalse(quit(vm) { flag("vpn-session").exists() }, "tunnel still up at exit")
    }

    @Test
    fun `the kill switch row follows the extension and sets it, a refused start shows its reason on Home`() = inBundle {
        listOf("kill-switch", "vpn-session").forEach { flag(it).delete() }
        val vm = subscribed()
        // With no kill-switch flag the row must settle as off, and the kill switch must still be
        // offered.
        assertTrue(vm.settings.until { it.desktopKillSwitch == false }.killSwitchAvailable)
        vm.settingsActions.onDesktopKillSwitchChange(true)
        vm.settings.until { it.desktopKillSwitch == true && !it.killSwitchBusy }
        // Turning the row on writes the flag. Deleting the flag from outside must then turn the
        // row off again, showing that the row follows the extension's state.
        assertTrue(flag("kill-switch").isFile)
        flag("kill-switch").delete()
        vm.settings.until { it.desktopKillSwitch == false }

        // The extension refuses the next start with this text; the assertion below expects it
        // without the trailing newline.
        flag("vpn-refuse-start").writeText("Другое VPN-подключение уже активно\n")
        try {
            vm.homeActions.onToggleConnection()
            assertEquals("Другое VPN-подключение уже активно", vm.home.until { it.phase == TunnelPhase.Failed }.errorText)
        } finally {
            // Removed even when the assertion fails, so later tests in the shared state directory
            // can start the tunnel.
            flag("vpn-refuse-start").delete()
        }
    }
}
