/*
 * Wraps onUpdateGeo as a no-argument function object for the routing screen.
 */
package ru.sybetec.vpn.ui.screen

private class RoutingUpdateGeoCallback(private val actions: RoutingActions) : () -> Unit {
    override fun invoke() = actions.onUpdateGeo()
}
