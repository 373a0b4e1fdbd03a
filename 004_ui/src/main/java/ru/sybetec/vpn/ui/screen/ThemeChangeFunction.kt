/*
 * Passes the theme switch's dark flag straight to SettingsActions.onThemeChange.
 */
package ru.sybetec.vpn.ui.screen

internal class ThemeChangeFunction(
  private val actions: SettingsActions,
) : (Boolean) -> Unit {
  override fun invoke(dark: Boolean) = actions.onThemeChange(dark)
}
