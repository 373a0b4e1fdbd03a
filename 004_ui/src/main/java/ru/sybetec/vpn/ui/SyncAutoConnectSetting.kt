/*
 * Copies every autoConnect value into settings; it suspends until cancelled, since collecting a
 * StateFlow never completes.
 */
package ru.sybetec.vpn.ui

internal suspend fun SybetecViewModel.syncAutoConnectSetting(autoConnect: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the autoConnectAfterBoot field and keeps other settings.
    autoConnect.collect { enabled ->
        _settings.value = _settings.value.copy(autoConnectAfterBoot = enabled)
    }
}
