/*
 * Reports whether a snapshot is at rest: Connected or Disconnected count, while Connecting and
 * Failed do not.
 */
package ru.sybetec.vpn.ui

internal suspend fun isSettled(snapshot: ru.sybetec.vpn.ui.platform.TunnelSnapshot): Boolean =
    snapshot.status == ru.sybetec.vpn.ui.platform.TunnelStatus.Connected ||
        snapshot.status == ru.sybetec.vpn.ui.platform.TunnelStatus.Disconnected
