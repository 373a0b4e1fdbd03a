package ru.sybetec.vpn.ui.state

import androidx.compose.runtime.Immutable

/** Установленное приложение — только display-данные, без Drawable. */
@Immutable
data class InstalledAppUi(
    val packageName: String,
    val label: String,
    val selected: Boolean,
)
