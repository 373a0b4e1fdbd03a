/*
 * Checks that AppBundle finds the bundle's Contents directory from java.home and reads string
 * values from its Info.plist. The probe needs a java.home that points into a fake bundle, so the
 * test builds that bundle in a temporary directory. It then launches a second JVM with the same
 * classpath and an overridden java.home, runs Probe there and compares the lines it prints.
 */
package ru.sybetec.vpn.desktop

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.io.TempDir

class AppBundleTest {
    /** Started in a child JVM whose java.home lies inside a fake bundle; prints what [AppBundle] finds. */
    object Probe {
        @JvmStatic
        fun main(args: Array<String>) {
            println("contents=${AppBundle.contents}")
            println("appStore=${AppBundle.isAppStoreBuild}")
            // Each argument is a plist key; the value printed is null when infoString finds no
            // string for that key.
            args.forEach { println("$it=${AppBundle.infoString(it)}") }
        }
    }

    @TempDir
    lateinit var dir: Path

    @Test
    fun `infoString reads Info plist of the bundle around java home`() {
        // The test JVM itself does not run from a bundle.
        assertNull(AppBundle.infoString("CFBundleShortVersionString"))

        val contents = File(dir.toFile(), "SYBETEC VPN.app/Contents")
        // Creates the app extension directory inside the fake bundle; with it present, the probe
        // is expected to report appStore=true.
        File(contents, "PlugIns/SybetecVpnTunnel.appex").mkdirs()
        File(contents, "Info.plist").writeText(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <plist version="1.0"><dict>
                <key>CFBundleName</key>
                <string>SYBETEC &amp; VPN</string>
                <key>CFBundleShortVersionString</key>
                    <string>1.1.19</string>
                <key>LSUIElement</key>
                <true/>
            </dict></plist>
            """.trimIndent(),
        )
        // java.home as the packaged runtime reports it; the JVM stays the one running this test.
        val home = File(contents, "runtime/Contents/Home")
        // Reuses the executable of the JVM running the test, so the child has the same runtime and
        // can load the test classes.
        val java = ProcessHandle.current().info().command().get()
        // stderr is merged into the output, so a stack trace in the child breaks the line
        // comparison and appears in the failure message.
        val child = ProcessBuilder(
            java, "-Djava.home=${home.path}", "-cp", System.getProperty("java.class.path"), Probe::class.java.name,
            "CFBundleShortVersionString", "CFBundleName", "LSUIElement", "CFBundleVersion",
        ).redirectErrorStream(true).start()
        val output = child.inputStream.bufferedReader().readText()
        // readText blocks until the child closes its output, so in a normal run the child has
        // already finished by the time waitFor is reached.
        child.waitFor(60, TimeUnit.SECONDS)

        // The expected lines show the reader's rules: the &amp; entity comes back undecoded, a
        // value on an indented line is still found, a <true/> value gives null and an absent key
        // gives null.
        assertEquals(
            listOf(
                "contents=${contents.path}",
                "appStore=true",
                "CFBundleShortVersionString=1.1.19",
                "CFBundleName=SYBETEC &amp; VPN",
                "LSUIElement=null",
                "CFBundleVersion=null",
            ),
            output.lines().filter(String::isNotEmpty),
            output,
        )
    }
}
