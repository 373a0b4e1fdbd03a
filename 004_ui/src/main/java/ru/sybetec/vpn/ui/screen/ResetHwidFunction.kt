/*
 * Wraps SettingsActions.onResetHwid as a reusable no-argument callback object.
 */
package ru.sybetec.vpn.ui.screen

internal class ResetHwidFunction(
  private val actions: SettingsActions,
) : () -> Unit {
  override fun invoke() = actions.onResetHwid()
}
