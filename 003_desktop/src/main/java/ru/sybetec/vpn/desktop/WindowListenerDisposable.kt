/*
 * A Compose effect result tied to one frame window scope and one AWT window listener.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowListener

/** Снимает слушатель окна при уходе эффекта. */
internal class WindowListenerDisposable(
    private val scope: FrameWindowScope,
    private val listener: WindowListener,
) : DisposableEffectResult {
    override fun dispose() {
        // AWT ignores a listener that was never added, so a repeated dispose does nothing further.
        scope.window.removeWindowListener(listener)
    }
}
