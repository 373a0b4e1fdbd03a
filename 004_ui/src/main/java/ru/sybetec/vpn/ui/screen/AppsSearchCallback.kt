/*
 * Forwards search text changes to onSearchChange as a function object.
 */
package ru.sybetec.vpn.ui.screen

private class AppsSearchCallback(private val actions: AppsActions) : (String) -> Unit {
    override fun invoke(value: String) = actions.onSearchChange(value)
}
