/*
 * Lets actions.onAdd be passed wherever a no-argument callback is expected.
 */
package ru.sybetec.vpn.ui.screen

/**
 * Named callable whose every call forwards to actions.onAdd without arguments.
 */
private class SubscriptionsAddCallback(private val actions: SubscriptionsActions) : () -> Unit {
    override fun invoke() = actions.onAdd()
}
