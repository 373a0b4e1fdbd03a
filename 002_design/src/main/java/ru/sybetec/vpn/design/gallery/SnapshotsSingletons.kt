package ru.sybetec.vpn.design.gallery

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
object SnapshotsSingletons {
    /**
     * Renders GalleryBoard with its default arguments.
     */
    internal val board: @Composable () -> Unit = {
        GalleryBoard()
    }
}
