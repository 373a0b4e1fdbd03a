package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Состояние экрана серверов. */
@Immutable
data class ServersUiState(
    val servers: List<ServerUi> = emptyList(),
    val selectedId: String? = null,
    /** Замеры по id сервера. */
    val latency: Map<String, LatencyUi> = emptyMap(),
    val measuring: Boolean = false,
    /**
     * Причина, по которой замер пинга недоступен.
     * Null ⇒ штатный замер.
     */
    val latencyBlockedReason: String? = null,
    /** Поддерживается ли замер пинга. */
    val latencySupported: Boolean = false,
)
