/*
 * Wraps onCopy as a no-argument function object for the logs screen.
 */
package ru.sybetec.vpn.ui.screen

private class LogsCopyCallback(private val actions: LogsActions) : () -> Unit {
    override fun invoke() = actions.onCopy()
}
