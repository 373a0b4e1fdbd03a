/*
 * Platform-neutral contract for reading, changing and opening the system's launch-at-login
 * settings, implemented for macOS and Windows.
 */
package ru.sybetec.vpn.desktop.startup

import java.io.IOException

internal interface LoginItems {
    fun status(): LoginItemStatus
    fun setEnabled(enabled: Boolean): LoginItemStatus
    @Throws(IOException::class)
    fun openSettings()
}
