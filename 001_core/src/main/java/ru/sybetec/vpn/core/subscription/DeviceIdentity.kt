package ru.sybetec.vpn.core.subscription

/** Идентификация устройства. */
data class DeviceIdentity(
    val hwid: String,
    val os: String,
    val osVersion: String,
    val model: String,
    val appVersion: String,
)
