package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.desktop.startup.DesktopStartup
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance
import ru.sybetec.vpn.ui.SybetecViewModel

internal suspend fun launchStartup(
    startup: DesktopStartup,
    args: Array<String>,
    model: SybetecViewModel,
) {
    // Auto-connect only when the app was not started to import a link.
    if (startup.autoConnectAtLaunch && args.none { WindowsSingleInstance.isImportLink(it) }) {
        model.connectOnLaunch()
    }
    startup.refresh()
}
