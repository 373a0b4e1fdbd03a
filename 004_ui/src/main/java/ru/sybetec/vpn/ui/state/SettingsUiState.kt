/*
 * Holds every value the settings screen shows as one snapshot, with defaults for a state in which
 * startup support, updates, versions and the helper are not yet known; the screen changes by
 * receiving a new copy rather than by mutation.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

@Immutable
data class SettingsUiState(
    val startupSupported: Boolean = false,
    val mobileStartup: Boolean = false,
    val systemAutoConnect: Boolean = false,
    val autoConnectAfterBoot: Boolean = false,
    val launchAtLogin: Boolean = false,
    val autoConnectOnLaunch: Boolean = false,
    val startupBusy: Boolean = false,
    val startupNeedsApproval: Boolean = false,
    val startupMessage: String? = null,
    val lastConnectedServerLabel: String? = null,
    val launchAtLoginAvailable: Boolean = true,
    val killSwitchAvailable: Boolean = false,
    val desktopKillSwitch: Boolean? = null,
    val killSwitchBusy: Boolean = false,
    val killSwitchMessage: String? = null,
    val dpiFragment: Boolean = false,
    val darkTheme: Boolean = true,
    val autoRefreshHours: Int = 12,
    val hwid: String = "",
    val userAgentOverride: String = "",
    val coreVersion: String = "",
    val appVersion: String = "",
    val helper: HelperStateUi = HelperStateUi.Unsupported,
    val helperBusy: Boolean = false,
    val helperMessage: String? = null,
    val privacyAccepted: Boolean = true,
    val updatesSupported: Boolean = false,
    val appStoreUpdatesUrl: String? = null,
    val checkingUpdates: Boolean = false,
    val updateStatus: String? = null,
)
