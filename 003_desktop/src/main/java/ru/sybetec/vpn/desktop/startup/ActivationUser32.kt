/*
 * JNA stdcall binding that lets the process with the given pid bring its window to the foreground.
 */
package ru.sybetec.vpn.desktop.startup

import com.sun.jna.win32.StdCallLibrary

internal interface ActivationUser32 : StdCallLibrary {
    fun AllowSetForegroundWindow(pid: Int): Boolean
}
