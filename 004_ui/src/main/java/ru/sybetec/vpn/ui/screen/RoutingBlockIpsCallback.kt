/*
 * Forwards block-IPs text edits to onBlockIpsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingBlockIpsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onBlockIpsChange(value)
}
