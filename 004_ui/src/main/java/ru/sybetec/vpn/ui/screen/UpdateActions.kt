package ru.sybetec.vpn.ui.screen

/** Actions wired to the update flow. */
interface UpdateActions {
    /**
     * Each callback takes no arguments; implementers hold whatever state they need.
     */
    fun onUpdate()

    fun onLater()

    fun onCancelDownload()

    fun onOpenInstallPermission()
}
