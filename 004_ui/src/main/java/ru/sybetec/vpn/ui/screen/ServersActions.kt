package ru.sybetec.vpn.ui.screen

/**
 * Only onSelect is required; the latency check and fastest pick default to no-op.
 */
interface ServersActions {
    fun onSelect(id: String)
    /** Замер задержки серверов. Дефолт — no-op. */
    fun onCheckLatency() {}
    /** Выбрать самый быстрый сервер. Дефолт — no-op. */
    fun onSelectFastest() {}
}
