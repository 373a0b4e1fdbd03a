/*
 * Forwards direct-IPs text edits to onDirectIpsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingDirectIpsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onDirectIpsChange(value)
}
