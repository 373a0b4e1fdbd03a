/*
 * Keeps the gallery board, drawn with its default arguments, as a stored composable value.
 */
package ru.sybetec.vpn.design.gallery

import androidx.compose.runtime.Composable

object SnapshotsSingletons {
    /**
     * Renders GalleryBoard with its default arguments.
     */
    internal val board: @Composable () -> Unit = {
        GalleryBoard()
    }
}
