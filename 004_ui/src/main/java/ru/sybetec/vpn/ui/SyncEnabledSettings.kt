package ru.sybetec.vpn.ui

internal suspend fun SybetecViewModel.syncEnabledSettings(state: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the desktopKillSwitch field and keeps other settings.
    state.collect { enabled ->
        _settings.value = _settings.value.copy(desktopKillSwitch = enabled)
    }
}
