/*
 * Checks DesktopStartup, which turns LoginItems answers into a published DesktopStartupState and
 * keeps the auto-connect choice in Settings. FakeLoginItems answers both status and setEnabled
 * with reply, throws failure instead when one is set, and records every requested value. An
 * in-memory PropertiesSettings and Dispatchers.Unconfined let each test assert the state straight
 * after every call, with nothing kept between tests.
 */
package ru.sybetec.vpn.desktop.startup

import com.russhwolf.settings.PropertiesSettings
import java.io.IOException
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class DesktopStartupTest {
    /** Login items played by the test: [reply] answers both calls, [failure] is thrown instead when set. */
    private class FakeLoginItems(var reply: LoginItemStatus) : LoginItems {
        var failure: Exception? = null
        val requested = mutableListOf<Boolean>()
        /**
         * A set failure takes priority over reply.
         */
        override fun status(): LoginItemStatus = failure?.let { throw it } ?: reply
        override fun setEnabled(enabled: Boolean): LoginItemStatus {
            // The request is recorded before a failure is thrown, so failed attempts are counted
            // too.
            requested += enabled
            failure?.let { throw it }
            return reply
        }
        /**
         * Always throws; the first test's call to startup.openSettings must not let this escape.
         */
        override fun openSettings() = throw IOException("no settings app")
    }

    private val items = FakeLoginItems(LoginItemStatus.Disabled)
    private val settings = PropertiesSettings(Properties())
    private fun startup() = DesktopStartup(settings, items, Dispatchers.Unconfined)

    @Test
    fun `enabling and disabling publishes what the login items report`() = runBlocking {
        val startup = startup()
        // Before the first refresh, nothing is known, so available stays false.
        assertEquals(DesktopStartupState(available = false), startup.state.value)
        startup.refresh()
        assertEquals(DesktopStartupState(available = true), startup.state.value)

        items.reply = LoginItemStatus.Enabled
        startup.setLaunchAtLogin(true)
        // launchAtLogin follows what the login items report, not the value that was asked for.
        assertEquals(DesktopStartupState(launchAtLogin = true, available = true), startup.state.value)

        items.reply = LoginItemStatus.Disabled
        startup.setLaunchAtLogin(false)
        assertEquals(DesktopStartupState(available = true), startup.state.value)
        // Both requests reached the login items, in order.
        assertEquals(listOf(true, false), items.requested)
        startup.openSettings()
    }

    @Test
    fun `approval and unavailability are explained`() = runBlocking {
        val startup = startup()
        items.reply = LoginItemStatus.NeedsApproval
        // NeedsApproval counts as enabled, but it flags approval and adds a message asking the
        // user to allow it.
        startup.setLaunchAtLogin(true)
        assertEquals(
            DesktopStartupState(
                launchAtLogin = true, available = true, needsApproval = true,
                message = "Разрешите запуск SYBETEC APP в системных настройках входа.",
            ),
            startup.state.value,
        )

        items.reply = LoginItemStatus.Unavailable
        // refresh returns the status as a Result; Unavailable clears available and explains why.
        assertEquals(Result.success(LoginItemStatus.Unavailable), startup.refresh())
        assertEquals(
            DesktopStartupState(message = "Автозапуск доступен в установленной версии приложения."),
            startup.state.value,
        )
    }

    @Test
    fun `failures keep the last status and show a message`() = runBlocking {
        val startup = startup()
        items.reply = LoginItemStatus.Enabled
        startup.refresh()

        // A StartupRegistrationException's own message is shown as it is.
        items.failure = StartupRegistrationException("Не удалось импортировать задачу автозапуска")
        startup.setLaunchAtLogin(false)
        val enabled = DesktopStartupState(launchAtLogin = true, available = true)
        // The failed change keeps the last known status, so launchAtLogin stays true.
        assertEquals(enabled.copy(message = "Не удалось импортировать задачу автозапуска"), startup.state.value)

        items.failure = IOException("denied")
        startup.setLaunchAtLogin(false)
        // Any other exception is replaced by a generic message.
        assertEquals(enabled.copy(message = "Не удалось изменить автозапуск. Проверьте системные настройки входа."), startup.state.value)

        assertTrue(startup.refresh().isFailure)
        // A failed refresh returns a failed Result and shows its own message, still keeping the
        // last status.
        assertEquals(enabled.copy(message = "Не удалось проверить автозапуск приложения"), startup.state.value)
    }

    @Test
    fun `auto connect is stored, and read at launch only once`() {
        val startup = startup()
        startup.setAutoConnect(true)
        assertTrue(startup.state.value.autoConnect)
        // autoConnectAtLaunch is read once, when the object is built, so a change made later shows
        // only in a new instance.
        assertFalse(startup.autoConnectAtLaunch)
        assertTrue(startup().autoConnectAtLaunch)

        // The second argument runs on every save; throwing there makes storage unwritable.
        val readOnly = PropertiesSettings(Properties()) { throw IOException("read-only") }
        val failing = DesktopStartup(readOnly, items, Dispatchers.Unconfined)
        failing.setAutoConnect(true)
        // When saving fails, autoConnect is left false and a message is shown.
        assertEquals(DesktopStartupState(message = "Не удалось сохранить настройку автоподключения"), failing.state.value)
    }
}
