/*
 * Single-method abstraction for running an external command, which lets callers such as
 * WindowsLoginItems replace process execution.
 */
package ru.sybetec.vpn.desktop.startup

internal fun interface StartupCommand { fun run(arguments: List<String>): CommandResult }
