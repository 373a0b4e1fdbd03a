package ru.sybetec.vpn.design.component

/** Visual role of the connect control. */
enum class ConnectVisual { Disconnected, Connecting, Connected, Failed }
