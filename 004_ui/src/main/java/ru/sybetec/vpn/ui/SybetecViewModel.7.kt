package ru.sybetec.vpn.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.core.subscription.percentDecode
import ru.sybetec.vpn.ui.platform.TunnelController
import ru.sybetec.vpn.ui.platform.TunnelStatus
import ru.sybetec.vpn.ui.screen.HomeActions
import ru.sybetec.vpn.ui.state.HomeUiState
import ru.sybetec.vpn.ui.state.TunnelPhase

class SybetecViewModel(
    private val store: SubscriptionStore,
    private val tunnel: TunnelController
) : ViewModel() {
    private val _home = MutableStateFlow(HomeUiState())
    /**
     * Set by any manual connect or disconnect, so a later connectOnLaunch never overrides what the
     * user already chose.
     */
    private var startupHandled = false
    private var startupConnection: Job? = null

    // Assigned in the initializer alongside the other callbacks.
    val homeActions: HomeActions
    private var switching: Job? = null

    // Accepts a direct subscription link, an import link, or a link carrying
    // the subscription address as a parameter or as its last path segment.
    internal fun extractSubscriptionUrl(raw: String): String? {
        val value = raw.trim()
        // Links of this form are returned unchanged, without the https check below.
        if (value.startsWith("tt://?", ignoreCase = true)) return value
        val candidate = if (value.startsWith("https://", ignoreCase = true) &&
            !value.contains("/import", ignoreCase = true)
        ) {
            value
        } else {
            // The url parameter ends at the first '&' or whitespace. Without one, the decoded last
            // path segment is tried instead.
            URL_PARAMETER.find(value)?.groupValues?.get(1)?.let(::decodePercent)
                ?: decodePercent(value.substringAfterLast('/'))
        }
        // Anything that is not https after extraction yields null.
        return candidate?.takeIf { it.startsWith("https://", ignoreCase = true) }
    }

    private fun decodePercent(value: String): String? = percentDecode(value)

    private fun reconnectIfConnected() {
        val status = tunnel.snapshot.value.status
        val active = status == TunnelStatus.Connected || status == TunnelStatus.Connecting
        if (!active) return
        val node = store.resolveSelectedNode() ?: return
        switching?.cancel()
        switching = viewModelScope.launch {
            // A failed disconnect does not stop the reconnect. Cancellation is rethrown so that a
            // newer switch replaces this one.
            runCatching { tunnel.disconnectAndWait() }.onFailure { error ->
                if (error is CancellationException) throw error
            }
            connectAndRemember(node)
        }
    }

    fun disconnect() {
        startupHandled = true
        startupConnection?.cancel()
        switching?.cancel()
        tunnel.disconnect()
    }

    fun connectSelectedNode() {
        startupHandled = true
        startupConnection?.cancel()
        val node = store.resolveSelectedNode()
        if (node == null) {
            _home.value = _home.value.copy(phase = TunnelPhase.Failed, errorMessage = "Сначала добавьте подписку")
            return
        }
        switching?.cancel()
        switching = viewModelScope.launch {
            connectAndRemember(node)
        }
    }

    fun connectOnLaunch() {
        if (startupHandled) return
        startupHandled = true
        connectLastSuccessfulServer()
    }

    private fun connectLastSuccessfulServer() {
        if (!store.privacyNoticeAccepted) return
        if (tunnel.snapshot.value.status == TunnelStatus.Connected || tunnel.snapshot.value.status == TunnelStatus.Connecting) return
        // Kept so the prior selection can be restored if the startup connection reports failure.
        val previousSelection = store.selectedServerKey
        // Stops here if the last connected selection could not be restored and persisted.
        if (!persist { store.restoreLastConnectedSelection() }) return
        val node = store.resolveLastConnectedNode() ?: return
        reload()
        restoreRoutingFromSelection()
        switching?.cancel()
        startupConnection = viewModelScope.launch {
            try {
                val connected = connectAndRemember(node, startupOnly = true)
                if (!connected) {
                    persist { store.selectNode(previousSelection) }
                    reload()
                    restoreRoutingFromSelection()
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation is not logged as an autoconnect failure.
                throw error
            } catch (error: Exception) {
                log("Внимание", "Автоподключение не удалось. Подключитесь вручную.")
            }
        }
        // Also stored as switching, so any later switch or disconnect cancels the startup attempt.
        switching = startupConnection
    }

    private companion object {
        val URL_PARAMETER = Regex("""url=([^&\s]+)""")
    }
}
