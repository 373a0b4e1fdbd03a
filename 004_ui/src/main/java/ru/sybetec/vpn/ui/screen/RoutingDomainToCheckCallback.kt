/*
 * Forwards domain-to-check text to onDomainToCheckChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingDomainToCheckCallback(private val actions: RoutingActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onDomainToCheckChange(value)
}
