/*
 * Serializable per-app rules: a mode plus package names, defaulting to All.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.Serializable

@Serializable
data class ApplicationRules(
    val mode: ApplicationMode = ApplicationMode.All,
    val packages: List<String> = emptyList(),
)
