/*
 * Forwards block-domains text edits to onBlockDomainsChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingBlockDomainsCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onBlockDomainsChange(value)
}
