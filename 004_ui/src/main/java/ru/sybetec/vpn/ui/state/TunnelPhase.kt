package ru.sybetec.vpn.ui.state

/** Фаза туннеля. */
enum class TunnelPhase { Disconnected, Connecting, Connected, Failed }
