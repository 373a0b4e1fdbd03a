/*
 * Adapts the two-argument model.addSubscription into a function object, handing the Boolean result
 * callback straight to the model.
 */
package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.SybetecViewModel

internal class AddSubscriptionWithCallbackRef(private val model: SybetecViewModel) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(url: String, callback: (Boolean) -> Unit) {
        model.addSubscription(url, callback)
    }
}
