/*
 * Forwards proxy-IPs text edits to onProxyIpsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingProxyIpsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onProxyIpsChange(value)
}
