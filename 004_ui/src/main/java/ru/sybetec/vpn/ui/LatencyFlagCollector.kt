package ru.sybetec.vpn.ui

private class LatencyFlagCollector(private val viewModel: SybetecViewModel) : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    /**
     * The flag itself is ignored; any emission just republishes latency.
     */
    override suspend fun emit(it: Boolean) {
        viewModel.publishLatency()
    }
}
