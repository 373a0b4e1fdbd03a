package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Главный экран. */
@Immutable
data class HomeUiState(
    /** Показать справку о провайдере. */
    val showProviderExplanation: Boolean = false,
    val phase: TunnelPhase = TunnelPhase.Disconnected,
    val stage: StartupStage = StartupStage.Idle,
    val statusLabel: String? = null,
    val connectionDetail: String? = null,
    val downloadProgress: Float? = null,
    val selectedServer: ServerUi? = null,
    val hasSubscriptions: Boolean = false,
    val uploadRate: String? = null,
    val downloadRate: String? = null,
    val uptime: String? = null,
    val reconnectRequired: Boolean = false,
    val announce: String? = null,
    /** Текст ошибки. */
    val errorText: String? = null,
    /** Нужно системное разрешение VPN. */
    val vpnPermissionNeeded: Boolean = false,
)
