/*
 * Adapts model.acceptPrivacy into a plain () -> Unit callback object.
 */
package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.SybetecViewModel

internal class AcceptPrivacyRef(private val model: SybetecViewModel) : () -> Unit {
    override fun invoke() {
        model.acceptPrivacy()
    }
}
