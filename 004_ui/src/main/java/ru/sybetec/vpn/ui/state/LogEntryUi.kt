/*
 * Holds one log line as ready-to-show text, marked stable for Compose.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

@Immutable
data class LogEntryUi(
    val time: String,
    val level: String,
    val message: String,
)
