/*
 * Copies every killSwitch value into settings; it suspends until cancelled, since collecting a
 * StateFlow never completes.
 */
package ru.sybetec.vpn.ui

internal suspend fun SybetecViewModel.syncKillSwitchSetting(killSwitch: kotlinx.coroutines.flow.StateFlow<Boolean>) {
    // Each emission replaces only the desktopKillSwitch field and keeps other settings.
    killSwitch.collect { enabled ->
        _settings.value = _settings.value.copy(desktopKillSwitch = enabled)
    }
}
