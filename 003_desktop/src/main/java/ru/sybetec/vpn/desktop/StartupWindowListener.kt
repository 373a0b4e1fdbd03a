/*
 * AWT window listener that refreshes startup state each time the window is activated. The refresh
 * is launched in startupScope, so the AWT event handler returns without waiting for it.
 */
package ru.sybetec.vpn.desktop

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.sybetec.vpn.desktop.startup.DesktopStartup

internal class StartupWindowListener(
    private val startupScope: CoroutineScope,
    private val startup: DesktopStartup,
) : WindowAdapter() {
    override fun windowActivated(event: WindowEvent) {
        startupScope.launch { startup.refresh() }
    }
}
