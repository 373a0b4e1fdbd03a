/*
 * Wraps onResetToPanel as a no-argument function object for the routing screen.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingResetPanelCallback(private val actions: RoutingActions) : () -> Unit {
    override fun invoke() = actions.onResetToPanel()
}
