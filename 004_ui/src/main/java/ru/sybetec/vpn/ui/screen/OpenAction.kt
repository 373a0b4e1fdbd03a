/*
 * Calls actions.onOpen with the subscription's id, so it can serve as a no-argument callback.
 */
package ru.sybetec.vpn.ui.screen

import ru.sybetec.vpn.ui.state.SubscriptionUi

internal class OpenAction(
    private val actions: SubscriptionsActions,
    private val subscription: SubscriptionUi,
) : () -> Unit {
    override fun invoke() = actions.onOpen(subscription.id)
}
