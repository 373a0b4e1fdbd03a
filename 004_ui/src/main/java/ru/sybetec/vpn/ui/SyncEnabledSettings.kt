package ru.sybetec.vpn.ui

private suspend fun SybetecViewModel.syncEnabledSettings(state: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the enabled field and keeps other settings.
    state.collect { enabled ->
        _settings.value = _settings.value.copy(enabled = enabled)
    }
}
