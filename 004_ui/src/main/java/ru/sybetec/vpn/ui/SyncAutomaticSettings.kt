package ru.sybetec.vpn.ui

private suspend fun SybetecViewModel.syncAutomaticSettings(automatic: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the automatic field and keeps other settings.
    automatic.collect { enabled ->
        _settings.value = _settings.value.copy(automatic = enabled)
    }
}
