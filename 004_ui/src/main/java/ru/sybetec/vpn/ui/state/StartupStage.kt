package ru.sybetec.vpn.ui.state

/** Фаза прогресса подключения. */
enum class StartupStage { Idle, Config, Network, Geo, Core, Tunnel, Internet }
