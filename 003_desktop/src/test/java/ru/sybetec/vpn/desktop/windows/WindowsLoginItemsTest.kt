/*
 * Checks WindowsLoginItems, which registers the launcher command at login by importing a .reg file
 * through reg.exe and reads the state back with reg query. The command runner is replaced by Reg,
 * which answers query, import and delete from a registered flag and keeps every argument list and
 * each imported file's bytes. It also checks the validation in launchCommand and the constructor,
 * and checks WindowsSystemProxy's port check and its handling of a restore snapshot.
 */
package ru.sybetec.vpn.desktop.windows

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.desktop.network.WindowsSystemProxy
import ru.sybetec.vpn.desktop.startup.CommandResult
import ru.sybetec.vpn.desktop.startup.LoginItemStatus
import ru.sybetec.vpn.desktop.startup.StartupRegistrationException
import ru.sybetec.vpn.desktop.startup.WindowsLoginItems

class WindowsLoginItemsTest {
    private val launcher = "C:\\Program Files\\SYBETEC APP\\AIBAT APP.exe"
    private val key = "HKCU\\Software\\AIBAT APP\\StartupTests\\one"
    private val regExe = File("C:\\Windows\\System32", "reg.exe").path

    /** Plays reg.exe: answers from [registered], keeps each call and the text of each imported .reg file. */
    private inner class Reg(var registered: Boolean = false, val importCode: Int = 0) {
        val calls = mutableListOf<List<String>>()
        val imported = mutableListOf<ByteArray>()
        val items = WindowsLoginItems(launcher, { arguments ->
            calls += arguments
            when (arguments[1]) {
                "query" -> if (registered) CommandResult(0, "\r\n$key\r\n    SYBETEC APP    REG_SZ    \"$launcher\" --autostart\r\n") else CommandResult(1)
                "import" -> CommandResult(importCode).also { imported += Files.readAllBytes(Path.of(arguments[2])); registered = importCode == 0 }
                else -> CommandResult(0).also { registered = false }
            }
        }, "C:\\Windows\\System32", key)
    }

    @Test
    fun `launch at login imports a UTF-16 registry document and reads the state back`() {
        val reg = Reg()
        assertEquals(LoginItemStatus.Enabled, reg.items.setEnabled(true))
        // The file must be UTF-16LE with a byte order mark and CRLF line ends, with quotes and
        // backslashes in the value escaped as the .reg format requires.
        val expected = "\uFEFFWindows Registry Editor Version 5.00\r\n\r\n" +
            "[HKEY_CURRENT_USER\\Software\\AIBAT APP\\StartupTests\\one]\r\n" +
            "\"SYBETEC APP\"=\"\\\"C:\\\\Program Files\\\\SYBETEC APP\\\\AIBAT APP.exe\\\" --autostart\"\r\n"
        assertEquals(expected, reg.imported.single().toString(Charsets.UTF_16LE))
        // FF FE is the UTF-16LE byte order mark.
        assertEquals(listOf(0xFF.toByte(), 0xFE.toByte()), reg.imported.single().take(2))
        assertEquals(listOf(regExe, "import"), reg.calls[0].take(2))
        // /reg:64 makes reg.exe use the 64-bit registry view.
        assertEquals("/reg:64", reg.calls[0][3])
        // The temporary .reg file is deleted after the import.
        assertTrue(Files.notExists(Path.of(reg.calls[0][2])))

        assertEquals(LoginItemStatus.Disabled, reg.items.setEnabled(false))
        // Calls 0 to 2 are the import and the status reads; the fourth call deletes the value by
        // name, forced with /f.
        assertEquals(listOf(regExe, "delete", key, "/v", "SYBETEC APP", "/f"), reg.calls[3])
        // Without a launcher path, login items are reported unavailable.
        assertEquals(LoginItemStatus.Unavailable, WindowsLoginItems(null).status())
    }

    @Test
    fun `a refused import and a foreign launcher are reported`() {
        // reg.exe's exit code is carried into the message.
        val failure = assertFailsWith<StartupRegistrationException> { Reg(importCode = 5).items.setEnabled(true) }
        assertEquals("Не удалось сохранить автозапуск Windows (код 5).", failure.message)
        assertEquals("\"$launcher\" --autostart", WindowsLoginItems.launchCommand(launcher))
        // The rejected inputs are a relative path, another executable name, a path containing a
        // quote and an over-long path.
        for (path in listOf("AIBAT APP.exe", "C:\\Tools\\other.exe", "C:\\a\"b\\AIBAT APP.exe", "C:\\" + "x".repeat(240) + "\\AIBAT APP.exe"))
            assertFailsWith<IllegalArgumentException> { WindowsLoginItems.launchCommand(path) }
        // A registry key of a different form is refused when the object is built.
        assertFailsWith<IllegalArgumentException> { WindowsLoginItems(launcher, registryKey = "HKCU\\Software\\Other") }
    }

    @Test
    fun `system proxy checks its port and keeps the snapshot when powershell cannot run`(@TempDir dir: Path) {
        val snapshot = dir.resolve("proxy-previous.json").toFile()
        // enable refuses port 8080.
        assertFailsWith<IllegalArgumentException> { WindowsSystemProxy(snapshot).enable(8080) }
        // Restoring with no snapshot file completes without error.
        WindowsSystemProxy(snapshot).restore()
        snapshot.writeText("""{"ProxyEnable":0}""")
        // There is no powershell.exe here, so the restore fails and the snapshot stays for the next try.
        assertFailsWith<IOException> { WindowsSystemProxy(snapshot).restore() }
        assertTrue(snapshot.exists())
    }
}
