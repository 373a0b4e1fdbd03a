/*
 * Reports and changes macOS launch-at-login through a native library loaded from the app bundle.
 * Every call is gated by a lazily computed availability flag, and the native integer codes are
 * mapped to LoginItemStatus.
 */
package ru.sybetec.vpn.desktop.startup

import java.io.File

import ru.sybetec.vpn.desktop.AppBundle

internal object MacLoginItems : LoginItems {
    /**
     * Evaluated once; a missing bundle, a missing file or a failed System.load all leave it false.
     */
    private val available by lazy {
        val library = AppBundle.contents?.let { File(it, "MacOS/libaibatstartup.dylib") }
        if (library?.isFile != true) false
        else runCatching { System.load(library.absolutePath); true }.getOrDefault(false)
    }
    private external fun nativeStatus(): Int
    private external fun nativeSetEnabled(enabled: Int): Int
    private external fun nativeOpenSettings()

    override fun status(): LoginItemStatus = if (available) decode(nativeStatus()) else LoginItemStatus.Unavailable
    override fun setEnabled(enabled: Boolean): LoginItemStatus {
        // Unlike status, this throws IllegalStateException when the library is unavailable.
        check(available) { "Installed startup bridge unavailable" }
        val code = nativeSetEnabled(if (enabled) 1 else 0)
        // The native bridge reports a failed registration as code 5
        check(code != 5) { "ServiceManagement registration failed" }
        return decode(code)
    }
    /**
     * Does nothing when the library is unavailable.
     */
    override fun openSettings() { if (available) nativeOpenSettings() }

    /**
     * Codes other than 0, 1 and 2 map to Unavailable.
     */
    private fun decode(code: Int) = when (code) {
        0 -> LoginItemStatus.Disabled
        1 -> LoginItemStatus.Enabled
        2 -> LoginItemStatus.NeedsApproval
        else -> LoginItemStatus.Unavailable
    }
}
