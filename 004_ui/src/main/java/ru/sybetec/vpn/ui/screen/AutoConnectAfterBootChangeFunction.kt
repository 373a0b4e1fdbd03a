/*
 * Wraps SettingsActions.onAutoConnectAfterBootChange as a reusable (Boolean) -> Unit callback
 * object.
 */
package ru.sybetec.vpn.ui.screen

internal class AutoConnectAfterBootChangeFunction(
  private val actions: SettingsActions,
) : (Boolean) -> Unit {
  override fun invoke(enabled: Boolean) = actions.onAutoConnectAfterBootChange(enabled)
}
