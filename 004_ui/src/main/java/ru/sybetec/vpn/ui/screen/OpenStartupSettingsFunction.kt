/*
 * Wraps SettingsActions.onOpenStartupSettings as a reusable no-argument callback object.
 */
package ru.sybetec.vpn.ui.screen

internal class OpenStartupSettingsFunction(
  private val actions: SettingsActions,
) : () -> Unit {
  override fun invoke() = actions.onOpenStartupSettings()
}
