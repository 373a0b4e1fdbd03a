/*
 * Bundles the window state and the quitting, visibility and window-reference states into a () ->
 * Unit that passes all four to showWindow on each call.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import java.awt.Window

internal class ShowWindowAction(
    private val windowState: WindowState,
    private val quitting: MutableState<Boolean>,
    private val windowVisible: MutableState<Boolean>,
    private val windowReference: MutableState<Window?>,
) : () -> Unit {
    override fun invoke() {
        showWindow(windowState, quitting, windowVisible, windowReference)
    }
}
