/*
 * Copies the window visibility into the model through setUiVisible, reading the state once per
 * call.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.MutableState

import ru.sybetec.vpn.ui.SybetecViewModel

internal fun syncUiVisible(model: SybetecViewModel, windowVisible: MutableState<Boolean>) {
    model.setUiVisible(windowVisible.value)
}
