/*
 * Apps screen callbacks. Search, apply and refresh default to no-op, so implementers may leave
 * them out.
 */
package ru.sybetec.vpn.ui.screen

import ru.sybetec.vpn.core.config.ApplicationMode

interface AppsActions {
    fun onModeChange(mode: ApplicationMode)
    fun onToggleApp(packageName: String)
    fun onSearchChange(value: String) {}
    fun onApply() {}
    fun onRefresh() {}
}
