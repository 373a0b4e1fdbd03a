/*
 * Ignores the emitted flag; each emission only triggers the view model's publishLatency.
 */
package ru.sybetec.vpn.ui

internal class LatencyFlagCollector(private val viewModel: SybetecViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.publishLatency()
    }
}
