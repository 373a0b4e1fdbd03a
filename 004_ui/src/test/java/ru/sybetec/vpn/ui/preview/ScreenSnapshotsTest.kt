/*
 * Runs the ScreenSnapshots main into a temporary directory and checks that it writes exactly
 * eleven numbered PNGs, each 780 by 1688 pixels.
 */
package ru.sybetec.vpn.ui.preview

import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class ScreenSnapshotsTest {
    private val dir = Files.createTempDirectory("ui-snapshots").toFile()

    @AfterTest
    fun removeDir() {
        dir.deleteRecursively()
    }

    @Test
    fun writesOnePngPerScreen() {
        // Set before the snapshot class is loaded, because AWT reads the headless flag when it
        // first initialises.
        System.setProperty("java.awt.headless", "true")
        // Reflection reaches the top-level main through its JVM class name.
        Class.forName("ru.sybetec.vpn.ui.preview.ScreenSnapshotsKt")
            .getMethod("main", Array<String>::class.java)
            .invoke(null, arrayOf(dir.absolutePath))

        val expected = listOf(
            "home-empty", "home-connected", "servers", "subscriptions", "more", "routing",
            "apps", "settings", "logs", "about", "privacy",
        ).mapIndexed { index, name -> "${index + 1}-$name.png" }
        // Compares the whole directory after sorting, so a missing or extra file fails whatever
        // the listing order.
        assertEquals(expected.sorted(), dir.list()!!.sorted())
        expected.forEach { name ->
            val image = assertNotNull(ImageIO.read(File(dir, name)), name)
            assertEquals(780 to 1_688, image.width to image.height, name)
        }
    }
}
