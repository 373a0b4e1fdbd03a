package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable
import ru.sybetec.vpn.core.config.ApplicationMode

/** Экран «Приложения». */
@Immutable
data class AppsUiState(
    val mode: ApplicationMode = ApplicationMode.All,
    val apps: List<InstalledAppUi> = emptyList(),
    val loading: Boolean = false,
    val searchQuery: String = "",
    /** Есть накопленные, ещё не применённые изменения. */
    val pendingChanges: Boolean = false,
)
