/*
 * Lets callers request VPN permission through the view model's requestVpnPermission.
 */
package ru.sybetec.vpn.ui

internal suspend fun SybetecViewModel.grantVpnPermission() = requestVpnPermission()
