package ru.sybetec.vpn.ui.screen

/**
 * onCopy and onClear are required; the core-log toggle and share default to no-op.
 */
interface LogsActions {
    fun onCopy()
    fun onClear()
    /** Вкл/выкл лог ядра. Дефолт — no-op. */
    fun onCoreLogChange(enabled: Boolean) {}
    /** Поделиться логом ядра. Дефолт — no-op. */
    fun onShareCoreLog() {}
}
