/*
 * Passes the edited user-agent text straight to SettingsActions.onUserAgentChange.
 */
package ru.sybetec.vpn.ui.screen

internal class UserAgentChangeFunction(
  private val actions: SettingsActions,
) : (String) -> Unit {
  override fun invoke(value: String) = actions.onUserAgentChange(value)
}
