package ru.sybetec.vpn.ui

import ru.sybetec.vpn.ui.state.HelperStateUi
import ru.sybetec.vpn.ui.state.SettingsUiState

/** Ставит системную службу туннеля и сохраняет итоговое состояние; любая ошибка даёт Failed. */
internal suspend fun SybetecViewModel.onInstallHelper() {
    // Any exception from installHelper becomes Failed, so helperBusy is still cleared and
    // the outcome logged.
    val state = runCatching { tunnel.installHelper() }.getOrDefault(HelperStateUi.Failed)
    _settings.value = _settings.value.copy(helper = state, helperBusy = false)
    log(if (state == HelperStateUi.Failed) "Ошибка" else "Инфо", "Служба туннеля: ${state.name}")
}
