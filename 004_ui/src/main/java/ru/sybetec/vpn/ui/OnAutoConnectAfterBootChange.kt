package ru.sybetec.vpn.ui

import java.util.concurrent.CancellationException

/**
 * Applies the system auto-connect setting. When it is enabled but not yet armed,
 * connects to the last successful server if one exists and VPN permission is granted;
 * otherwise reports why auto-connect cannot work yet.
 */
internal suspend fun SybetecViewModel.onAutoConnectAfterBootChange(enabled: Boolean) {
    try {
        try {
            val ready = tunnel.setSystemAutoConnect(enabled)
            // Follow-up is needed only for an enable that the tunnel reports as not yet armed.
            // Disabling never needs it.
            if (enabled && !ready) {
                // Without a remembered node there is nothing to connect to.
                if (store.resolveLastConnectedNode() == null) {
                    _settings.value = _settings.value.copy(
                        startupMessage =
                            "Автоподключение начнёт работать после первого успешного подключения.",
                    )
                } else if (!tunnel.hasVpnPermission()) {
                    _settings.value = _settings.value.copy(
                        startupMessage =
                            "Сначала подключитесь вручную и разрешите VPN на iPhone.",
                    )
                } else {
                    connectLastSuccessfulServer()
                }
            }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown rather than shown as a settings error.
            throw failure
        } catch (_: Exception) {
            _settings.value = _settings.value.copy(
                startupMessage =
                    "Не удалось изменить автоподключение в настройках VPN. Повторите попытку.",
            )
        }
    } finally {
        // Runs even on cancellation, so the pending flag never stays set.
        _settings.value = _settings.value.copy(
            startupBusy = false,
        )
    }
}
