/*
 * A Compose effect result that, when disposed, passes null to the instance's onActivation; with a
 * null instance nothing runs.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.DisposableEffectResult
import ru.sybetec.vpn.desktop.startup.WindowsSingleInstance

internal class SingleInstanceDisposable(
    private val instance: WindowsSingleInstance?,
) : DisposableEffectResult {
    override fun dispose() {
        instance?.onActivation(null)
    }
}
