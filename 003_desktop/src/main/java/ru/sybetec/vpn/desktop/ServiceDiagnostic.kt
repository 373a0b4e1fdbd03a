/*
 * Immutable value holding one diagnostic message with its id and time.
 */
package ru.sybetec.vpn.desktop

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode all three fields.
 */
@Serializable
internal data class ServiceDiagnostic(val id: Long, val time: Long, val message: String)
