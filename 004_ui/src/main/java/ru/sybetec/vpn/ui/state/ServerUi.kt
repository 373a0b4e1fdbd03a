/*
 * Display snapshot of one server, where the country code and transport may be absent.
 */
package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

@Immutable
data class ServerUi(
    val id: String,
    val name: String,
    val countryCode: String?,
    val protocol: String,
    val transport: String?,
)
