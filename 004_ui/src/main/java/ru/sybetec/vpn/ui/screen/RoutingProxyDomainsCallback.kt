/*
 * Forwards proxy-domains text edits to onProxyDomainsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingProxyDomainsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onProxyDomainsChange(value)
}
