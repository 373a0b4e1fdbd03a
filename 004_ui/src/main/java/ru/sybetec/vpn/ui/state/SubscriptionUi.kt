package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/**
 * Одна подписка. [host] — домен, показываемый под названием. [title] — короткое имя подписки.
 */
@Immutable
data class SubscriptionUi(
    val id: String,
    /** Пользовательское имя (короткое). */
    val title: String,
    /** Домен, куда ведёт подписка. */
    val host: String,
    /** Сколько узлов подтянула. */
    val nodeCount: Int,
    /** Использовано / всего трафика; null|0 у «всего» ⇒ «безлимит». */
    val usedBytes: Long?,
    val totalBytes: Long?,
    /** Дней до конца срока; null — бессрочно. */
    val expiresInDays: Int?,
    /** «только что», «15 мин назад» и т.п. */
    val updatedLabel: String,
    val isVip: Boolean = false,
) {
    /** «Всего» не задано или равно 0 ⇒ безлимит. */
    val unlimited: Boolean get() = totalBytes == null || totalBytes == 0L
    /** Доля использования трафика; null — если безлимит или использование неизвестно. */
    val usedFraction: Float?
        get() = if (unlimited || usedBytes == null) null
                else (usedBytes.toFloat() / totalBytes!!.toFloat()).coerceIn(0f, 1f)
}
