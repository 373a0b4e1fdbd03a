package ru.sybetec.vpn.ui.state

/** Стадии self-update. */
enum class UpdateStage { Offer, Downloading, Ready, Permission, Error }
