package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Состояние активного обновления для шторки. */
@Immutable
data class UpdateUi(
    val versionName: String,
    val notes: List<String>,
    val mandatory: Boolean,
    val sizeLabel: String,
    val stage: UpdateStage = UpdateStage.Offer,
    val progress: Float = 0f,
    val error: String? = null,
)
