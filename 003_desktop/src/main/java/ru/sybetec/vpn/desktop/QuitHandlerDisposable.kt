/*
 * Runs one guarded platform call when its Compose effect leaves composition.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Desktop

/** Снимает обработчик завершения приложения (вне Windows) при уходе эффекта. */
internal class QuitHandlerDisposable(
    private val desktop: Desktop?,
) : DisposableEffectResult {
    override fun dispose() {
        // The support check comes before the call because setQuitHandler throws
        // UnsupportedOperationException where that action is unsupported.
        if (!isWindows && desktop != null &&
            desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)
        ) {
            desktop.setQuitHandler(null)
        }
    }
}
