package ru.sybetec.vpn.ui.platform

/** Одна диагностическая запись: идентификатор, момент (эпоха, мс) и текст. */
data class TunnelDiagnostic(
    val id: Long,
    val epochMillis: Long,
    val message: String,
)
