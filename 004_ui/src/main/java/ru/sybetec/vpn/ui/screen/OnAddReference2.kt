package ru.sybetec.vpn.ui.screen

/**
 * Same forwarding as OnAddReference; both call onAdd on actions.
 */
private class OnAddReference2(private val actions: SubscriptionsActions) : () -> Unit {
    override fun invoke() = actions.onAdd()
}
