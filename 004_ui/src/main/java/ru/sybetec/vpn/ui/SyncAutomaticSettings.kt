package ru.sybetec.vpn.ui

internal suspend fun SybetecViewModel.syncAutomaticSettings(automatic: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the autoConnectAfterBoot field and keeps other settings.
    automatic.collect { enabled ->
        _settings.value = _settings.value.copy(autoConnectAfterBoot = enabled)
    }
}
