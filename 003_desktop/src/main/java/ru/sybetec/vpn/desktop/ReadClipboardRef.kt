package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.SybetecViewModel

/**
 * Returns model.readClipboard as is; no trimming or validation here.
 */
private class ReadClipboardRef(private val model: SybetecViewModel) : () -> String {
    override fun invoke(): String = model.readClipboard()
}
