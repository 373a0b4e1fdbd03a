/*
 * Manages a per-user Windows launch-at-login value by running reg.exe through a StartupCommand.
 * Enabling imports a temporary .reg file, disabling deletes the value, and both finish by querying
 * the status again. Companion helpers validate the launcher path and build the quoted command and
 * the .reg text.
 */
package ru.sybetec.vpn.desktop.startup

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files

internal class WindowsLoginItems(
    private val executable: String?,
    private val command: StartupCommand = StartupProcess,
    private val systemDirectory: String = File(System.getenv("SystemRoot") ?: "C:\\Windows", "System32").path,
    private val registryKey: String = RUN_KEY,
) : LoginItems {
    init {
        // The key is written inside the .reg header's brackets, so it must be the Run key or a
        // test key and contain no line breaks, NUL or brackets.
        require(registryKey == RUN_KEY || registryKey.startsWith("HKCU\\Software\\AIBAT APP\\StartupTests\\"))
        require(registryKey.none { it in "\r\n\u0000[]" })
    }

    override fun status(): LoginItemStatus {
        if (executable == null) return LoginItemStatus.Unavailable
        val result = command.run(listOf(reg(), "query", registryKey, "/v", VALUE_NAME))
        // Exit code 1 is read as an absent value; any other non-zero code throws.
        if (result.exitCode == 1) return LoginItemStatus.Disabled
        check(result.exitCode == 0) { "Cannot query startup registration" }
        // Matches a line like: SYBETEC APP    REG_SZ    "C:\...\AIBAT APP.exe" --autostart
        val line = Regex("(?m)^\\s*${Regex.escape(VALUE_NAME)}\\s+REG_(?:EXPAND_)?SZ\\s+.+$")
        return if (line.containsMatchIn(result.output)) LoginItemStatus.Enabled else LoginItemStatus.Disabled
    }

    override fun setEnabled(enabled: Boolean): LoginItemStatus {
        val path = executable ?: error("Installed launcher unavailable")
        if (enabled) {
            val value = launchCommand(path)
            val file = Files.createTempFile("sybetec-startup-", ".reg")
            try {
                // The U+FEFF at the start of the text becomes the file's byte-order mark in this
                // UTF-16LE write.
                Files.writeString(file, registryDocument(registryKey, value), StandardCharsets.UTF_16LE)
                // /reg:64 targets the 64-bit registry view; the finally block deletes the temp
                // file even when the import fails.
                val result = command.run(listOf(reg(), "import", file.toString(), "/reg:64"))
                if (result.exitCode != 0) {
                    throw StartupRegistrationException(
                        "Не удалось сохранить автозапуск Windows (код ${result.exitCode}).",
                    )
                }
            } finally {
                Files.deleteIfExists(file)
            }
        } else if (status() != LoginItemStatus.Disabled) {
            // This is skipped when the value is already Disabled, so an absent value never reaches
            // a delete that would fail.
            val result = command.run(listOf(reg(), "delete", registryKey, "/v", VALUE_NAME, "/f"))
            check(result.exitCode == 0) { "Cannot remove startup registration" }
        }
        // Returns a fresh query so callers see what the registry actually holds.
        return status()
    }

    @Throws(IOException::class)
    override fun openSettings() {
        ProcessBuilder(
            File(systemDirectory, "rundll32.exe").path,
            "url.dll,FileProtocolHandler",
            "ms-settings:startupapps",
        ).start()
    }

    private fun reg(): String = File(systemDirectory, "reg.exe").path

    companion object {
        const val VALUE_NAME = "SYBETEC APP"
        const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

        internal fun registryDocument(key: String, value: String): String {
            // Backslashes are doubled and quotes gain a backslash, so "C:\A.exe" becomes
            // \"C:\\A.exe\".
            val fullKey = "HKEY_CURRENT_USER" + key.removePrefix("HKCU")
            val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
            return "\uFEFFWindows Registry Editor Version 5.00\r\n\r\n" +
                "[$fullKey]\r\n" +
                "\"$VALUE_NAME\"=\"$escaped\"\r\n"
        }

        fun launchCommand(path: String): String {
            // C:\Apps\AIBAT APP.exe passes and yields a 35-character command, well under the 260
            // limit; relative paths and other file names fail.
            require(path.endsWith("\\AIBAT APP.exe", ignoreCase = true) &&
                (Regex("^[A-Za-z]:\\\\").containsMatchIn(path) || path.startsWith("\\\\"))) {
                "Not an installed SYBETEC launcher"
            }
            require(path.none { it == '"' || it == '\n' || it == '\r' || it == '\u0000' })
            return "\"$path\" --autostart".also {
                require(it.length <= 260) { "Startup command is too long" }
            }
        }

        /**
         * Prefers the jpackage.app-path property over the process command, and returns null when
         * neither is an existing file that launchCommand accepts.
         */
        fun installedLauncher(): String? =
            listOfNotNull(System.getProperty("jpackage.app-path"), ProcessHandle.current().info().command().orElse(null))
                .firstOrNull { File(it).isFile && runCatching { launchCommand(it) }.isSuccess }
    }
}
