package ru.sybetec.vpn.ui.screen

/**
 * Only onGrantVpnPermission has a default; the other four must be implemented.
 */
interface HomeActions {
    fun onToggleConnection()
    fun onOpenServers()
    fun onAddSubscription()
    fun onDismissAnnounce()
    /** Запрос системного разрешения на VPN. Дефолт — no-op. */
    fun onGrantVpnPermission() {}
}
