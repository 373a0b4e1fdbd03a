package ru.sybetec.vpn.ui

import java.util.concurrent.CancellationException

internal suspend fun SybetecViewModel.onDesktopKillSwitchChange(enabled: Boolean) {
    // The pending flag is cleared whatever the outcome; an error message stays visible.
    try {
        try {
            tunnel.setSystemKillSwitch(enabled)
        } catch (failure: CancellationException) {
            // Rethrown so that cancelling the caller is not reported as a kill switch error.
            throw failure
        } catch (failure: Exception) {
            // Uses a fixed message when the exception carries none.
            _settings.value = _settings.value.copy(
                killSwitchMessage = failure.message ?: "Не удалось изменить Kill Switch",
            )
        }
    } finally {
        _settings.value = _settings.value.copy(killSwitchBusy = false)
    }
}
