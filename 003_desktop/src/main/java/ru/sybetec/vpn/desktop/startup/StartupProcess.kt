/*
 * Runs an external command with stderr merged into stdout. If the command takes longer than 10
 * seconds, it is killed and an IllegalStateException is thrown; otherwise the exit code is
 * returned with at most 8,192 characters of output.
 */
package ru.sybetec.vpn.desktop.startup

import java.util.concurrent.TimeUnit

internal object StartupProcess : StartupCommand {
    override fun run(arguments: List<String>): CommandResult {
        val process = ProcessBuilder(arguments).redirectErrorStream(true).start()
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("Startup command timed out")
        }
        val exitCode = process.exitValue()
        val output = process.inputStream.bufferedReader().use { it.readText() }
        return CommandResult(exitCode, output.take(8_192))
    }
}
