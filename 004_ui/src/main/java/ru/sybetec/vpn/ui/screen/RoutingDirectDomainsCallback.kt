/*
 * Forwards direct-domains text edits to onDirectDomainsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingDirectDomainsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onDirectDomainsChange(value)
}
