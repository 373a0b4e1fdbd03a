/*
 * Four tunnel statuses; TunnelSnapshot defaults to Disconnected.
 */
package ru.sybetec.vpn.ui.platform

enum class TunnelStatus { Disconnected, Connecting, Connected, Failed }
