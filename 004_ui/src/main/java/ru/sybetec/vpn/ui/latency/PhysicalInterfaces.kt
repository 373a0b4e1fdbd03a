package ru.sybetec.vpn.ui.latency

internal object PhysicalInterfaces {
    /**
     * Higher values denote more specific physical interfaces: `en0` ranks
     * highest, then other `enN`, then `pdp_ipN`; anything else ranks 0.
     */
    fun rank(name: String): Int {
        // Text after ':' is ignored, so an alias such as `en0:1` ranks like `en0`.
        val bareName = name.substringBefore(':')
        return when {
            bareName == "en0" -> 3
            bareName.startsWith("en") && bareName.drop(2).digits() -> 2
            bareName.startsWith("pdp_ip") && bareName.drop(6).digits() -> 1
            else -> 0
        }
    }

    /**
     * An empty suffix fails, so a bare `en` or `pdp_ip` ranks 0.
     */
    private fun CharSequence.digits(): Boolean = isNotEmpty() && all(Char::isDigit)
}
