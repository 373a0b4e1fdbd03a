/*
 * Single callback the more screen uses to ask its host to open a route.
 */
package ru.sybetec.vpn.ui.screen

import ru.sybetec.vpn.ui.nav.Route

interface MoreActions { fun onOpen(route: Route) }
