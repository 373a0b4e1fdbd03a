/*
 * Semantics block that sets no properties, so the receiver is left unchanged.
 */
package ru.sybetec.vpn.ui.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object AppsSemanticsNoOp : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) = Unit
}
