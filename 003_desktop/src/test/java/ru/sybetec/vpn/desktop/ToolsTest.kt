/*
 * Runs the desktop command-line tools through their `main` methods and checks what they leave
 * behind. The window snapshot tool must write PNGs of exact pixel sizes that are not one flat
 * colour, with or without an alpha channel depending on the mode. The engine check's standard
 * output is captured while user.home points at an empty temporary folder, so no engine is found.
 * System properties and System.out are process-wide, so each test restores them.
 */
package ru.sybetec.vpn.desktop

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The command-line tools of the desktop part, each started through its `main`. */
class ToolsTest {
    @TempDir
    lateinit var dir: Path

    /**
     * A top-level `main` lives in the file's facade class, named after the file plus "Kt". The
     * String array is passed unspread, so it becomes the single argument of the static `main`. An
     * exception thrown by the tool arrives wrapped in InvocationTargetException and fails the
     * test.
     */
    private fun runMain(tool: String, vararg args: String) {
        Class.forName("ru.sybetec.vpn.desktop.$tool").getMethod("main", Array<String>::class.java).invoke(null, arrayOf(*args))
    }

    /** Decodes [name] from [out] and checks its pixel size and that it is not one flat colour. */
    private fun assertPicture(out: File, name: String, width: Int, height: Int): java.awt.image.BufferedImage {
        val image = ImageIO.read(File(out, name))
        assertEquals(width to height, image.width to image.height, name)
        // Samples every 16th pixel in both directions; 1040×1760 gives 65 × 110 = 7150 samples,
        // and at least two distinct ARGB values must appear among them.
        val colours = (0 until height step 16).flatMap { y -> (0 until width step 16).map { x -> image.getRGB(x, y) } }.toSet()
        assertTrue(colours.size > 1, "$name is blank")
        return image
    }

    @Test
    fun `WindowSnapshot writes the window sections and the routing viewports`() {
        val out = File(dir.toFile(), "window")
        runMain("WindowSnapshotKt", out.path)
        listOf("1-macos-home", "2-macos-servers", "3-macos-more").forEach { assertPicture(out, "$it.png", 1040, 1760) }
        assertPicture(out, "routing-phone.png", 750, 1624)
        assertPicture(out, "routing-large-text.png", 750, 1624)
        assertPicture(out, "routing-full.png", 750, 4400)
        assertPicture(out, "routing-wide.png", 1624, 750)
        // Three window sections plus four routing images make seven, so any extra file the tool
        // writes fails the test.
        assertEquals(7, out.list()!!.size)
    }

    @Test
    fun `WindowSnapshot --google-play writes opaque screens and an icon with alpha`() {
        val out = File(dir.toFile(), "play")
        // The tool takes the output folder and then a properties file with a versionName line.
        val version = File(dir.toFile(), "version.properties").apply { writeText("versionName=1.1.19\n") }
        runMain("WindowSnapshotKt", "--google-play", out.path, version.path)
        listOf("01-home", "02-servers", "03-routing", "04-subscriptions").forEach {
            // The store screens and the feature graphic must decode without an alpha channel,
            // while the icon must keep one.
            assertFalse(assertPicture(out, "$it.png", 1080, 1920).colorModel.hasAlpha())
        }
        assertFalse(assertPicture(out, "feature-1024x500.png", 1024, 500).colorModel.hasAlpha())
        assertTrue(assertPicture(out, "icon-512.png", 512, 512).colorModel.hasAlpha())
    }

    @Test
    fun `EngineCheck prints the core state and the parsed nodes`() {
        val links = File(dir.toFile(), "subscription.txt")
        links.writeText(
            """
            vless://11111111-2222-3333-4444-555555555555@203.0.113.10:443?type=tcp&security=tls&sni=nl.example.org#Netherlands
            trojan://secret@198.51.100.7:8443#Finland
            not a share link
            hy2://pass@198.51.100.8:443#Germany
            trojan://secret@198.51.100.9:443#Poland
            """.trimIndent(),
        )
        val home = System.getProperty("user.home")
        val stdout = System.out
        val captured = ByteArrayOutputStream()
        // An empty home holds no engine, whatever the machine has installed.
        System.setProperty("user.home", dir.toString())
        System.setOut(PrintStream(captured, true, Charsets.UTF_8))
        try {
            runMain("EngineCheckKt", links.path)
        } finally {
            System.setOut(stdout)
            System.setProperty("user.home", home)
        }
        // Four of the five input lines are share links, so the count is 4. The comparison is exact
        // and in order after empty lines are dropped, so any other printed line fails the test.
        assertEquals(
            listOf(
                "ядро: не установлено",
                "узлов разобрано: 4",
                "  Netherlands (203.0.113.10)",
                "  Finland (198.51.100.7)",
                "  Germany (198.51.100.8)",
            ),
            captured.toString(Charsets.UTF_8).lines().filter(String::isNotEmpty),
        )
    }
}
