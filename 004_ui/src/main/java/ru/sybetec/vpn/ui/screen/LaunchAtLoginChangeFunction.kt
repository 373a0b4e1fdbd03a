/*
 * Passes the toggle's new value straight to SettingsActions.onLaunchAtLoginChange.
 */
package ru.sybetec.vpn.ui.screen

internal class LaunchAtLoginChangeFunction(
  private val actions: SettingsActions,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = actions.onLaunchAtLoginChange(enabled)
}
