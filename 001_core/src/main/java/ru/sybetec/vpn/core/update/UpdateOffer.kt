package ru.sybetec.vpn.core.update

import kotlinx.serialization.Serializable

/** Описание сборки, предложенной сервером обновлений. */
@Serializable
data class UpdateOffer(
    val versionCode: Long,
    val versionName: String,
    val notes: List<String> = emptyList(),
    val mandatory: Boolean = false,
    val size: Long,
    val url: String,
    val sha256: String? = null,
)
