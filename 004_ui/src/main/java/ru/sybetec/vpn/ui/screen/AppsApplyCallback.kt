/*
 * Wraps onApply as a no-argument function object for the apps screen.
 */
package ru.sybetec.vpn.ui.screen

private class AppsApplyCallback(private val actions: AppsActions) : () -> Unit {
    override fun invoke() = actions.onApply()
}
