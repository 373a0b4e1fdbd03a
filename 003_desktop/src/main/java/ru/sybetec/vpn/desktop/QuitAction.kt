/*
 * Wraps a quit request as a no-argument function object: each call forwards the seven held values,
 * unchanged and in constructor order, to quitApplication.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance
import ru.sybetec.vpn.ui.SybetecViewModel

internal class QuitAction(
    private val instance: WindowsSingleInstance?,
    private val shutdownScope: CoroutineScope,
    private val quitting: MutableState<Boolean>,
    private val windowVisible: MutableState<Boolean>,
    private val model: SybetecViewModel,
    private val application: ApplicationScope,
    private val quitError: MutableState<String?>,
) : () -> Unit {
    /**
     * Nothing is cached between calls, so invoking this twice calls quitApplication twice with the
     * same shared state objects.
     */
    override fun invoke() {
        quitApplication(
            instance,
            shutdownScope,
            quitting,
            windowVisible,
            model,
            application,
            quitError,
        )
    }
}
