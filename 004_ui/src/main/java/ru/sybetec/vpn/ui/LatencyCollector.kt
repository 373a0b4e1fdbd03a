/*
 * Flow collector that ignores each latency map it receives and only asks the view model to
 * republish latency.
 */
package ru.sybetec.vpn.ui

internal class LatencyCollector(private val viewModel: SybetecViewModel) : kotlinx.coroutines.flow.FlowCollector<Map<String, ru.sybetec.vpn.ui.state.LatencyUi>> {
    override suspend fun emit(value: Map<String, ru.sybetec.vpn.ui.state.LatencyUi>) {
        viewModel.publishLatency()
    }
}
