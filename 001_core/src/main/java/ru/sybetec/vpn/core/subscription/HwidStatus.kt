package ru.sybetec.vpn.core.subscription

/** Результат проверки лимита HWID. */
enum class HwidStatus {
    NotEnforced,
    Ok,
    NotSupported,
    LimitReached,
}
