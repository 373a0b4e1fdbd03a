/*
 * Serializable enum of three application modes; ApplicationRules defaults to All.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.Serializable

@Serializable
enum class ApplicationMode {
    All,
    Only,
    Bypass,
}
