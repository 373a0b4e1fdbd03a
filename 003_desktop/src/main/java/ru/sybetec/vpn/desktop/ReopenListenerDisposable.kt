/*
 * A Compose effect result that undoes an app-reopened listener registration on the given Desktop.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop
import java.awt.desktop.AppReopenedListener

internal class ReopenListenerDisposable(
    private val scope: DisposableEffectScope,
    private val desktop: Desktop?,
    private val reopen: AppReopenedListener,
) : DisposableEffectResult {
    /**
     * runCatching discards any exception from the removal, and a null desktop skips the call, so
     * disposing never throws.
     */
    override fun dispose() {
        // Deregister the reopen listener when the effect is disposed.
        runCatching { desktop?.removeAppEventListener(reopen) }
    }
}
