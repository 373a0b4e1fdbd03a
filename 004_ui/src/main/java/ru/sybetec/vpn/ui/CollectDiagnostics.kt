/*
 * Logs each tunnel diagnostic once: the highest id already logged is kept, so entries that
 * reappear in later list emissions are skipped.
 */
package ru.sybetec.vpn.ui

import ru.sybetec.vpn.ui.platform.TunnelDiagnostic

internal suspend fun SybetecViewModel.collectDiagnostics(stream: kotlinx.coroutines.flow.StateFlow<List<TunnelDiagnostic>>) {
    var lastId = 0L
    stream.collect { messages ->
        // Ids went backwards, so the diagnostics stream was restarted
        if (messages.isNotEmpty() && messages.last().id < lastId) lastId = 0L
        // With lastId 5 and ids 4..7, only 6 and 7 are logged.
        messages.filter { it.id > lastId }.forEach {
            log("Техника", it.message)
            lastId = it.id
        }
    }
}
