package ru.sybetec.vpn.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import ru.sybetec.vpn.core.model.ProxyNode
import ru.sybetec.vpn.core.subscription.SubscriptionStore
import ru.sybetec.vpn.ui.latency.TcpProbeResult
import ru.sybetec.vpn.ui.state.LatencyUi

/**
 * Измеряет TCP-пинг нод, не больше [PARALLEL] одновременно.
 *
 * Ноды, которые ходят только по UDP (Hysteria2, WireGuard, TrustTunnel по HTTP/3),
 * не замеряются: TCP-коннект до них ничего не говорит.
 */
class LatencyChecker(
    private val scope: CoroutineScope,
    private val onFailure: (String) -> Unit = {},
    private val probe: suspend (server: String, port: Int, timeoutMs: Int) -> TcpProbeResult,
) {
    private val _results = MutableStateFlow<Map<String, LatencyUi>>(emptyMap())
    val results: StateFlow<Map<String, LatencyUi>> = _results.asStateFlow()

    private val _measuring = MutableStateFlow(false)
    val measuring: StateFlow<Boolean> = _measuring.asStateFlow()

    private var run: Job? = null

    /**
     * Замеряет [nodes]; пока идёт прошлый замер, ничего не делает.
     */
    fun measure(nodes: List<ProxyNode>) {
        // A call while a run is active is ignored, even with a different node list; call forget()
        // first to restart.
        if (run?.isActive == true) return

        // Nodes sharing an id collapse to the last one, so each id is probed once.
        val targets = nodes.associateBy(SubscriptionStore::nodeId)

        // UDP-only помечаем сразу, остальные — как замеряемые.
        _results.value = targets.mapValues { (_, n) ->
            if (udpOnly(n)) LatencyUi.UdpOnly else LatencyUi.Measuring
        }
        _measuring.value = true
        run = scope.launch {
            // A fresh semaphore per run, so at most PARALLEL probes are in flight at a time.
            val gate = Semaphore(PARALLEL)
            val failures = targets.filterValues { !udpOnly(it) }.map { (id, node) ->
                async {
                    val result = gate.withPermit {
                        try {
                            probe(node.server, node.port, TIMEOUT_MS)
                        } catch (e: CancellationException) {
                            // Rethrown so forget() really stops the run instead of turning
                            // cancellation into a failure.
                            throw e
                        } catch (e: Exception) {
                            TcpProbeResult.Failure.Unknown
                        }
                    }
                    val ui = when (result) {
                        is TcpProbeResult.Success -> LatencyUi.Millis(result.millis)
                        else -> LatencyUi.NoAnswer
                    }
                    // Атомарно: параллельные замеры не затирают друг друга.
                    _results.update { it + (id to ui) }
                    // Successes yield null here and are dropped before the summary.
                    result as? TcpProbeResult.Failure
                }
            }.awaitAll()

            // Одно сообщение за всю проверку: причины отказов с числом нод.
            failures.filterNotNull().groupingBy { it }.eachCount()
                .takeIf { it.isNotEmpty() }
                ?.let { counts ->
                    val summary = counts.entries
                        .joinToString(", ") { (failure, n) -> "${failure.reason} ($n)" }
                    // Equal failures are merged, so three identical failures and one other give
                    // two entries: "reason (3), other (1)".
                    onFailure("Проверка серверов · $summary")
                }
            // Skipped on cancellation, because awaitAll throws; forget() resets the flag itself.
            _measuring.value = false
        }
    }

    /** Id ноды с лучшим замером из известных, или null. */
    fun fastest(): String? =
        _results.value
            .mapNotNull { (id, ui) -> (ui as? LatencyUi.Millis)?.let { id to it.value } }
            .minByOrNull { (_, ms) -> ms }
            ?.first

    /** Отменяет текущий замер и сбрасывает результаты. */
    fun forget() {
        run?.cancel()
        _results.value = emptyMap()
        _measuring.value = false
    }

    companion object {
        const val PARALLEL = 8
        const val TIMEOUT_MS = 3000

        fun udpOnly(node: ProxyNode): Boolean = when (node) {
            // WireGuard по определению не TCP вообще.
            is ProxyNode.Wireguard -> true
            is ProxyNode.Hysteria2 -> true
            is ProxyNode.TrustTunnel -> node.endpoint.upstreamProtocol.equals("http3", true)
            else -> false
        }
    }
}
