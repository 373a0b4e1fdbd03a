package ru.sybetec.vpn.desktop

import ru.sybetec.vpn.ui.SybetecViewModel

/**
 * Returns model.readClipboard as is, empty when there is no text; no trimming or validation here.
 */
internal class ReadClipboardRef(private val model: SybetecViewModel) : () -> String {
    override fun invoke(): String = model.readClipboard().orEmpty()
}
