/*
 * A second wrapper calling onResetToPanel, behaving the same as RoutingResetPanelCallback.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingResetPanelSecondCallback(private val actions: RoutingActions) : () -> Unit {
    override fun invoke() = actions.onResetToPanel()
}
