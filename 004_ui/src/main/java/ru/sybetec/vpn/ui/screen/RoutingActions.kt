/*
 * Routing screen callbacks, each taking one field's text or a button press. Mode change, direct
 * domain and IP edits and geo update must be implemented, and the rest default to no-op.
 */
package ru.sybetec.vpn.ui.screen

import ru.sybetec.vpn.core.config.RoutingMode

interface RoutingActions {
    fun onDomainToCheckChange(value: String) {}
    fun onInspectDomain() {}
    fun onModeChange(mode: RoutingMode)
    fun onDirectDomainsChange(value: String)
    fun onDirectIpsChange(value: String)
    /** Proxy/block списки. Дефолт — no-op. */
    fun onProxyDomainsChange(value: String) {}
    fun onProxyIpsChange(value: String) {}
    fun onBlockDomainsChange(value: String) {}
    fun onBlockIpsChange(value: String) {}
    fun onUpdateGeo()
    /** Сброс к настройкам панели. Дефолт — no-op. */
    fun onResetToPanel() {}
}
