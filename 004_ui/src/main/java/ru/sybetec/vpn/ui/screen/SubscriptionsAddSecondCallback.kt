/*
 * A separate class with the same forwarding, so two distinct callback objects can exist.
 */
package ru.sybetec.vpn.ui.screen

/**
 * Same forwarding as SubscriptionsAddCallback; both call onAdd on actions.
 */
private class SubscriptionsAddSecondCallback(private val actions: SubscriptionsActions) : () -> Unit {
    override fun invoke() = actions.onAdd()
}
