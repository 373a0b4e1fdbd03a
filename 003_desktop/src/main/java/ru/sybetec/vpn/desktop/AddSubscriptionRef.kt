/*
 * Adapts model.addSubscription into a (String) -> Unit callback, passing the URL unchanged.
 */
package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.SybetecViewModel

internal class AddSubscriptionRef(private val model: SybetecViewModel) : (String) -> Unit {
    override fun invoke(url: String) {
        model.addSubscription(url)
    }
}
