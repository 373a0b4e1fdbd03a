package ru.sybetec.vpn.ui.nav

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

@Stable
class Navigator(start: Route.Primary = Route.Home) {
    /**
     * Never empty: it starts with start, and selectTab re-adds after clearing, so last() never
     * throws.
     */
    private val stack = mutableStateListOf<Route>(start)

    /** Current tab root. */
    var tab: Route.Primary by mutableStateOf(start)
        private set

    val current: Route get() = stack.last()
    val canGoBack: Boolean get() = stack.size > 1

    fun push(route: Route) {
        // A route already on top is ignored, so repeated pushes do not stack duplicates.
        if (stack.last() != route) stack.add(route)
    }

    fun selectTab(route: Route.Primary) {
        tab = route
        stack.clear()
        stack.add(route)
    }

    /** Pops within current tab. Returns true if handled. */
    fun pop(): Boolean {
        if (stack.size > 1) {
            stack.removeAt(stack.lastIndex)
            return true
        }
        return false
    }

    /**
     * A detail pops inside its tab; at the root of a tab other than Home,
     * Back returns to Home. Returns true if handled.
     */
    fun systemBack(): Boolean {
        if (pop()) return true
        if (tab != Route.Home) {
            // At Home's root this is skipped and false is returned, leaving Back to the caller.
            selectTab(Route.Home)
            return true
        }
        return false
    }
}
