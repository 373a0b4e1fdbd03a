/*
 * Five helper statuses for the UI, none of which carries data.
 */
package ru.sybetec.vpn.ui.state

/** Статус хелпера. */
enum class HelperStateUi {
    Unsupported,

    NotInstalled,

    NeedsApproval,

    Ready,

    Failed,
}
