/*
 * Holds the update-check support flag, the in-progress flag and an optional status.
 */
package ru.sybetec.vpn.desktop.update

data class UpdateCheckState(
    val supported: Boolean,
    val checking: Boolean = false,
    val status: String? = null,
)
