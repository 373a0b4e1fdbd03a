/*
 * Callbacks the settings screen raises; ten have empty default bodies, so implementers override
 * only those they handle.
 */
package ru.sybetec.vpn.ui.screen

interface SettingsActions {
  fun onLaunchAtLoginChange(enabled: Boolean) {}
  fun onAutoConnectOnLaunchChange(enabled: Boolean) {}
  fun onAutoConnectAfterBootChange(enabled: Boolean) {}
  fun onOpenStartupSettings() {}
  /**
   * This and the next three callbacks have no default body, so every implementer must supply them.
   */
  fun onThemeChange(dark: Boolean)
  fun onAutoRefreshChange(hours: Int)
  fun onResetHwid()
  fun onUserAgentChange(value: String)
  fun onInstallHelper() {}
  fun onOpenLoginItems() {}
  fun onCheckUpdates() {}
  fun onOpenKillSwitch() {}
  fun onDesktopKillSwitchChange(enabled: Boolean) {}
  fun onDpiFragmentChange(enabled: Boolean) {}
}
