/*
 * Wraps ServersActions.onSelectFastest as a reusable no-argument callback object.
 */
package ru.sybetec.vpn.ui.screen

internal class SelectFastestFunction(
  private val actions: ServersActions,
) : () -> Unit {
  override fun invoke() = actions.onSelectFastest()
}
