/*
 * Runs the icon and snapshot tools in-process through reflection, then checks the PNG files they
 * write for pixel size and for the presence of alpha.
 */
package ru.sybetec.vpn.design

import java.io.File
import javax.imageio.ImageIO
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull

class DesignToolsTest {
    /** Runs a tool the way its command does: the main of its file class. */
    private fun run(tool: String, out: File) {
        // The array is passed to invoke without a spread, so it becomes the single String[]
        // argument that main receives; main is static, which is why the receiver is null.
        Class.forName("ru.sybetec.vpn.design.gallery.$tool")
            .getMethod("main", Array<String>::class.java)
            .invoke(null, arrayOf(out.path))
    }

    private fun size(file: File): Pair<Int, Int> {
        // ImageIO.read returns null when no installed reader recognises the file, and the
        // assertion turns that into a failure that names the file.
        val image = assertNotNull(ImageIO.read(file), "${file.name} is not a PNG")
        return image.width to image.height
    }

    @Test
    fun iconRendererWritesEverySetAtItsSize() {
        val out = createTempDirectory("icons").toFile()
        run("IconRendererKt", out)
        assertEquals(1024 to 1024, size(File(out, "appstore-1024.png")))
        assertEquals(1024 to 1024, size(File(out, "ios-1024.png")))
        assertEquals(432 to 432, size(File(out, "foreground-432.png")))
        // The @2x file for the 32 size must be 32 × 2 = 64 pixels on each side.
        assertEquals(64 to 64, size(File(out, "SybetecVpn.iconset/icon_32x32@2x.png")))
        // The iconset must hold exactly twelve files, so an extra or a missing size fails here.
        assertEquals(12, File(out, "SybetecVpn.iconset").list()!!.size)
        assertEquals(48 to 48, size(File(out, "windows/icon_48x48.png")))
        // The App Store icon drops its alpha channel; the Windows set keeps it.
        assertEquals(false, ImageIO.read(File(out, "appstore-1024.png")).colorModel.hasAlpha())
        assertEquals(true, ImageIO.read(File(out, "windows/icon_48x48.png")).colorModel.hasAlpha())
    }

    @Test
    fun snapshotsWriteBothPalettes() {
        val out = createTempDirectory("snapshots").toFile()
        run("SnapshotsKt", out)
        assertEquals(1720 to 2080, size(File(out, "signal-dark.png")))
        assertEquals(1720 to 2080, size(File(out, "signal-light.png")))
    }
}
