/*
 * Pairs a command's exit code with its output text, which callers may omit.
 */
package ru.sybetec.vpn.desktop.startup

internal data class CommandResult(
    val exitCode: Int,
    val output: String = ""
)
