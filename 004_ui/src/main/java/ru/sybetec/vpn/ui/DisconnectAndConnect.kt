package ru.sybetec.vpn.ui

import java.util.concurrent.CancellationException
import ru.sybetec.vpn.core.model.ProxyNode

/**
 * Останавливает активный VPN и подключает выбранный узел.
 * Ошибка остановки только записывается в журнал, подключение выполняется в любом случае.
 */
internal suspend fun SybetecViewModel.disconnectAndConnect(node: ProxyNode) {
    // Cancellation is rethrown so cancelling the caller still stops here. Any other stop failure
    // is only logged before connecting.
    runCatching { tunnel.disconnectAndWait() }
        .onFailure { failure ->
            if (failure is CancellationException) throw failure
            log("Внимание", failure.message ?: "Остановка VPN не подтверждена")
        }
    connectAndRemember(node)
}
