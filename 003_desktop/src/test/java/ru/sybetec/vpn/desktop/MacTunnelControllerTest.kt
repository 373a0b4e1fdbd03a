/*
 * Checks how MacTunnelController behaves with no engine binary and with a dummy engine but no
 * helper, using temporary engine and geo directories.
 */
package ru.sybetec.vpn.desktop

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import ru.sybetec.vpn.core.config.RoutingPolicy
import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.ui.platform.TunnelSnapshot
import ru.sybetec.vpn.ui.platform.TunnelStage
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.state.HelperStateUi

class MacTunnelControllerTest {
    @TempDir
    lateinit var dir: Path

    private val node = ProxyNode.Vless(name = "NL", server = "203.0.113.10", port = 443, uuid = "11111111-2222-3333-4444-555555555555")

    /**
     * Each test builds a fresh controller over its own temporary directory.
     */
    private fun controller() = MacTunnelController(File(dir.toFile(), "engine"), File(dir.toFile(), "geo"))

    @Test
    fun `without the engine connect fails with the install hint`() = runBlocking {
        val controller = controller()
        // With no engine file there is no version to report.
        assertNull(controller.coreVersion())

        controller.connect(node, RoutingPolicy())
        assertEquals(
            TunnelSnapshot(TunnelStatus.Failed, TunnelStage.Idle, failure = "Ядро не установлено: запустите scripts/fetch-xray-macos.sh"),
            controller.snapshot.value,
        )

        // disconnectAndWait after a failed connect returns the snapshot to the default.
        controller.disconnectAndWait()
        assertEquals(TunnelSnapshot(), controller.snapshot.value)
    }

    @Test
    fun `with the engine but no helper connect fails with the helper message`() = runBlocking {
        val engine = File(dir.toFile(), "engine/xray")
        engine.parentFile.mkdirs()
        // The script answers only the version argument: it prints a padded first line and a second
        // line, and it exits with code 2 for anything else.
        engine.writeText("#!/bin/sh\n[ \"\$1\" = version ] || exit 2\necho '  Xray 26.9.9 (Xray, Penetrates Everything.)  '\necho 'A unified platform'\n")
        engine.setExecutable(true)
        val controller = controller()
        // The expected value is the first line with its surrounding spaces trimmed; the second
        // line is dropped.
        assertEquals("Xray 26.9.9 (Xray, Penetrates Everything.)", controller.coreVersion())

        // Outside an app bundle the helper library is never found, so the system tunnel is unsupported.
        assertEquals(HelperStateUi.Unsupported, controller.helperState())
        controller.connect(node, RoutingPolicy())
        // connect fails even though the engine exists, because the helper is unsupported.
        assertEquals(TunnelStatus.Failed, controller.snapshot.value.status)
        assertEquals("Системный туннель доступен только в установленном приложении", controller.snapshot.value.failure)
    }
}
