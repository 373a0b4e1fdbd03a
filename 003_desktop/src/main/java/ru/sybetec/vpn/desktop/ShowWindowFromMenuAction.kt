/*
 * Same call as ShowWindowAction: a () -> Unit that captures the window state and the three shared
 * mutable states and hands them to showWindow.
 */
package ru.sybetec.vpn.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState

import java.awt.Window

internal class ShowWindowFromMenuAction(
    private val windowState: WindowState,
    private val quitting: MutableState<Boolean>,
    private val windowVisible: MutableState<Boolean>,
    private val windowReference: MutableState<Window?>,
) : () -> Unit {
    override fun invoke() {
        showWindow(windowState, quitting, windowVisible, windowReference)
    }
}
