/*
 * Defines the navigation destinations: four Primary tab roots, and detail routes that are pushed
 * within a tab.
 */
package ru.sybetec.vpn.ui.nav

sealed interface Route {
    // Primary tabs
    data object Home : Primary
    data object Servers : Primary
    data object Subscriptions : Primary
    data object More : Primary

    // Detail routes pushed within a tab
    data object Routing : Route
    data object Apps : Route
    data object Settings : Route
    data object Logs : Route
    data object About : Route

    sealed interface Primary : Route
}

/**
 * Lists the four tab roots in order, with Home first.
 */
val primaryRoutes = listOf(Route.Home, Route.Servers, Route.Subscriptions, Route.More)
