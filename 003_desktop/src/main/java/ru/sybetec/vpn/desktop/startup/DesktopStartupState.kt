/*
 * Immutable snapshot of startup-setting flags plus an optional message; every field defaults to
 * false or null.
 */
package ru.sybetec.vpn.desktop.startup

internal data class DesktopStartupState(
    val launchAtLogin: Boolean = false,
    val autoConnect: Boolean = false,
    val available: Boolean = false,
    val busy: Boolean = false,
    val needsApproval: Boolean = false,
    val message: String? = null,
)
