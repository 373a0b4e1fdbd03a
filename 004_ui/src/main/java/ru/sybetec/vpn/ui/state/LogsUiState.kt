/*
 * Holds the log screen's state as one immutable snapshot; defaults give no entries and all flags
 * false.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

@Immutable
data class LogsUiState(
    val entries: List<LogEntryUi> = emptyList(),
    val coreLogSupported: Boolean = false,
    val coreLogEnabled: Boolean = false,
    val coreLogAvailable: Boolean = false,
)
