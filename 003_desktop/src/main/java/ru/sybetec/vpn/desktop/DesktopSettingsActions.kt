/*
 * Desktop settings actions: every action is delegated to model.settingsActions except four, which
 * go to desktop startup and update handling. Launch-at-login work runs in startupScope, and the
 * update check picks its handler from the current update-check state.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ru.sybetec.vpn.desktop.startup.DesktopStartup
import ru.sybetec.vpn.desktop.update.DesktopUpdates
import ru.sybetec.vpn.desktop.update.UpdateCheckState
import ru.sybetec.vpn.ui.SybetecViewModel
import ru.sybetec.vpn.ui.screen.SettingsActions

internal class DesktopSettingsActions(
    private val model: SybetecViewModel,
    private val startupScope: CoroutineScope,
    private val startup: DesktopStartup,
    private val updates: DesktopUpdates,
    private val updateCheck: State<UpdateCheckState>,
) : SettingsActions by model.settingsActions {
    /**
     * The change is launched in startupScope, so this handler returns before the setting has been
     * applied.
     */
    override fun onLaunchAtLoginChange(enabled: Boolean) {
        startupScope.launch { startup.setLaunchAtLogin(enabled) }
    }

    override fun onAutoConnectOnLaunchChange(enabled: Boolean) {
        startup.setAutoConnect(enabled)
    }

    override fun onOpenStartupSettings() {
        startup.openSettings()
    }

    /**
     * The supported flag is read at each call; when it is false, the model's own settings handler
     * runs instead of DesktopUpdates.
     */
    override fun onCheckUpdates() {
        if (updateCheck.value.supported) {
            updates.checkNow(true)
        } else {
            model.settingsActions.onCheckUpdates()
        }
    }
}
