/*
 * Stages are declared in order, so ordinal and compareTo run from Idle through Internet.
 */
package ru.sybetec.vpn.ui.platform

enum class TunnelStage { Idle, Config, Network, Geo, Core, Tunnel, Internet }
