/*
 * Turns one app's checkbox change into an onToggleApp call.
 */
package ru.sybetec.vpn.ui.screen

import ru.sybetec.vpn.ui.state.InstalledAppUi

internal class AppToggleCallback(
    private val actions: AppsActions, private val app: InstalledAppUi
) : (Boolean) -> Unit {
    /**
     * The checked flag is dropped, and only the package name is passed on.
     */
    override fun invoke(checked: Boolean) = actions.onToggleApp(app.packageName)
}
