package ru.sybetec.vpn.ui.screen

import androidx.compose.runtime.MutableState
import ru.sybetec.vpn.ui.state.SubscriptionUi

/** Marks the subscription as the one awaiting delete confirmation. */
internal class ConfirmAction(
    private val subscription: SubscriptionUi,
    private val confirming: MutableState<SubscriptionUi?>,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any pending subscription, so only one awaits confirmation at once.
        confirming.value = subscription
    }
}
