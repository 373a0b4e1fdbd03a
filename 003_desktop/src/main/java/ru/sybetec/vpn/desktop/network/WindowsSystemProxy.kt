/*
 * Points the current user's WinINet proxy registry settings at a loopback port and later puts back
 * the earlier values, using PowerShell scripts. enable saves ProxyEnable, ProxyServer,
 * ProxyOverride and AutoConfigURL as JSON in the snapshot file only when no snapshot exists, so
 * repeated calls keep the first original settings. restore writes them back only while ProxyServer
 * still matches ourEndpointPattern, so a proxy the user set in the meantime is left alone. Both
 * scripts end with notify so running programs reload the settings.
 */
package ru.sybetec.vpn.desktop.network

import java.io.File
import java.util.Base64
import java.util.concurrent.TimeUnit

internal class WindowsSystemProxy(private val snapshot: File) {
    // Matches the loopback endpoints that enable() writes (ports 2080..2099).
    private val ourEndpointPattern = """^127\.0\.0\.1:20([89][0-9])$"""

    private fun execute(script: String): String {
        // The -EncodedCommand switch takes Base64 of UTF-16LE text, which avoids shell quoting of
        // the script.
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        val process = ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-EncodedCommand", encoded
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        // After 10 seconds the process is killed and an error is raised instead of blocking the
        // caller.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            error("Настройка системного прокси Windows не завершилась")
        }
        // A non-zero exit becomes an exception, so enable does not write a snapshot when reading
        // the settings has failed.
        check(process.exitValue() == 0) {
            "Windows не разрешила изменить системный прокси"
        }
        return process.inputStream.bufferedReader(Charsets.UTF_8).readText().trim()
    }

    fun enable(port: Int) {
        // This range must match ourEndpointPattern, or restore() would not recognise the endpoint.
        require(port in 2080 until 2100) { "Неверный порт локального прокси" }
        val endpoint = "127.0.0.1:$port"
        if (!snapshot.exists()) {
            val previous = execute(
                """
      ${"$"}ErrorActionPreference='Stop'; ${"$"}p=Get-ItemProperty 'HKCU:\Software\Microsoft\Windows\CurrentVersion\Internet Settings';
      @{ProxyEnable=${"$"}p.ProxyEnable;ProxyServer=${"$"}p.ProxyServer;ProxyOverride=${"$"}p.ProxyOverride;AutoConfigURL=${"$"}p.AutoConfigURL}|ConvertTo-Json -Compress
                """.trimIndent()
            )
            // This creates the snapshot's directory if it does not exist yet.
            snapshot.parentFile.mkdirs()
            snapshot.writeText(previous)
        }
        // The proxy is enabled with a bypass for local names, and any auto-config URL is removed
        // so it cannot take precedence.
        execute(
            """
      ${"$"}ErrorActionPreference='Stop'; ${"$"}key='HKCU:\Software\Microsoft\Windows\CurrentVersion\Internet Settings';
      Set-ItemProperty ${"$"}key ProxyServer '$endpoint';Set-ItemProperty ${"$"}key ProxyEnable 1;
      Set-ItemProperty ${"$"}key ProxyOverride '<local>';Remove-ItemProperty ${"$"}key AutoConfigURL -ErrorAction SilentlyContinue;
      $notify
                """.trimIndent()
        )
    }

    fun restore() {
        if (!snapshot.exists()) return
        // The JSON is passed as Base64 so its quotes cannot break the single-quoted PowerShell
        // literal.
        val data = Base64.getEncoder().encodeToString(snapshot.readBytes())
        execute(
            """
      ${"$"}ErrorActionPreference='Stop';${"$"}key='HKCU:\Software\Microsoft\Windows\CurrentVersion\Internet Settings';
      ${"$"}p=Get-ItemProperty ${"$"}key;
      if (${"$"}p.ProxyServer -match '$ourEndpointPattern') {
        ${"$"}old=[Text.Encoding]::UTF8.GetString([Convert]::FromBase64String('$data'))|ConvertFrom-Json;
        foreach (${"$"}name in @('ProxyEnable','ProxyServer','ProxyOverride','AutoConfigURL')) {
          ${"$"}v=${"$"}old.${"$"}name;
          if (${"$"}null -eq ${"$"}v) {Remove-ItemProperty ${"$"}key ${"$"}name -ErrorAction SilentlyContinue}
          else {Set-ItemProperty ${"$"}key ${"$"}name ${"$"}v}
        }
        $notify
      }
                """.trimIndent()
        )
        // This runs only if the script succeeded, and it runs even when nothing was restored, so
        // the next enable takes a fresh snapshot.
        snapshot.delete()
    }

    // Tells WinINet that the proxy settings changed and should be reloaded.
    private val notify = """
Add-Type -TypeDefinition 'using System; using System.Runtime.InteropServices; public class SybetecProxyNotify { [DllImport("wininet.dll")] public static extern bool InternetSetOption(IntPtr h, int o, IntPtr b, int s); }';
[SybetecProxyNotify]::InternetSetOption([IntPtr]::Zero,39,[IntPtr]::Zero,0) | Out-Null;
[SybetecProxyNotify]::InternetSetOption([IntPtr]::Zero,37,[IntPtr]::Zero,0) | Out-Null;
    """.trimIndent()
}
