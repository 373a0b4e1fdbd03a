/*
 * Keeps the desktop app's launch-at-login and auto-connect preferences in one observable state.
 * Login-item work goes through refresh and setLaunchAtLogin, which take a shared mutex, run the
 * platform call on the dispatcher and turn the returned status into state through publish.
 * Failures become a user message rather than a thrown error, except cancellation, which is
 * rethrown.
 */
package ru.sybetec.vpn.desktop.startup

import com.russhwolf.settings.Settings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal class DesktopStartup(
    private val settings: Settings,
    private val loginItems: LoginItems,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val _state = MutableStateFlow(
        DesktopStartupState(
            autoConnect = runCatching { settings.getBoolean(AUTO_CONNECT, false) }.getOrDefault(false),
        ),
    )
    val state: StateFlow<DesktopStartupState> = _state.asStateFlow()
    /**
     * Read once at construction, so later setAutoConnect calls do not change it.
     */
    val autoConnectAtLaunch: Boolean = _state.value.autoConnect

    /**
     * Serializes refresh and setLaunchAtLogin, so their state writes happen in call order.
     */
    private val changes = Mutex()

    suspend fun refresh(): Result<LoginItemStatus> = changes.withLock {
        runCatching { withContext(dispatcher) { loginItems.status() } }
            .onSuccess(::publish)
            .onFailure {
                // runCatching also catches cancellation, so it is rethrown here to let the
                // coroutine stop instead of showing an error.
                if (it is CancellationException) throw it
                _state.value = _state.value.copy(
                    busy = false,
                    message = "Не удалось проверить автозапуск приложения",
                )
            }
    }

    suspend fun setLaunchAtLogin(enabled: Boolean) = changes.withLock {
        // busy is cleared again either by publish or by the failure branch below.
        _state.value = _state.value.copy(busy = true, message = null)
        try {
            publish(withContext(dispatcher) { loginItems.setEnabled(enabled) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = _state.value.copy(
                busy = false,
                message = if (e is StartupRegistrationException) {
                    e.message
                } else {
                    "Не удалось изменить автозапуск. Проверьте системные настройки входа."
                },
            )
        }
    }

    fun setAutoConnect(enabled: Boolean) {
        runCatching { settings.putBoolean(AUTO_CONNECT, enabled) }
            .onSuccess {
                // State changes only after the write succeeds, so it never shows an unsaved value.
                _state.value = _state.value.copy(autoConnect = enabled)
            }
            .onFailure {
                _state.value = _state.value.copy(
                    message = "Не удалось сохранить настройку автоподключения",
                )
            }
    }

    fun openSettings() {
        // Failures are ignored.
        runCatching { loginItems.openSettings() }
    }

    private fun publish(status: LoginItemStatus) {
        _state.value = _state.value.copy(
            launchAtLogin = status == LoginItemStatus.Enabled || status == LoginItemStatus.NeedsApproval,
            busy = false,
            available = status != LoginItemStatus.Unavailable,
            needsApproval = status == LoginItemStatus.NeedsApproval,
            message = when (status) {
                LoginItemStatus.NeedsApproval ->
                    "Разрешите запуск SYBETEC APP в системных настройках входа."
                LoginItemStatus.Unavailable ->
                    "Автозапуск доступен в установленной версии приложения."
                else -> null
            },
        )
    }

    companion object {
        /**
         * Renaming this key makes existing stored values read as the default false.
         */
        const val AUTO_CONNECT = "autoConnectOnLaunch.v1"
    }
}
