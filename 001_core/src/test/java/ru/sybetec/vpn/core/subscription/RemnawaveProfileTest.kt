/*
 * Checks how RemnawaveProfile.parse turns subscription response headers into profile fields. parse
 * takes a header lookup, so each test passes a map's get, and any header not given reads as
 * absent.
 */
package ru.sybetec.vpn.core.subscription

import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RemnawaveProfileTest {
    private fun parse(vararg headers: Pair<String, String>) = RemnawaveProfile.parse(mapOf(*headers)::get)
    /**
     * Builds the "base64:"-prefixed form that parse decodes.
     */
    private fun b64(text: String) = "base64:" + Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun titleIsDecodedFromBase64AndTidied() {
        assertEquals("My VPN", parse("profile-title" to "  My   VPN ").title)
        // Runs of spaces shrink to one, extra line breaks shrink to two, and spaces at line ends
        // are trimmed.
        assertEquals("My VPN\n\nPlan", parse("profile-title" to b64("  My   VPN\n\n\n\n Plan ")).title)
        // The prefix works in any case, and text that fails to decode is kept as written.
        assertEquals("not base64!", parse("profile-title" to "BASE64:not base64!").title)
    }

    @Test
    fun userInfoKeepsNumericFieldsAndZeroMeansUnlimited() {
        // Parts without a number, such as junk and bad=x, are skipped, and spaces after ';' are
        // allowed.
        val info = parse("subscription-userinfo" to "upload=10; download=20;total=0;expire=1700000000;junk;bad=x").userInfo!!
        assertEquals(SubscriptionUserInfo(10, 20, 0, 1_700_000_000), info)
        assertEquals(30L, info.usedBytes)
        assertNull(info.totalBytes)
        assertNull(parse("subscription-userinfo" to "upload=;total").userInfo)
    }

    @Test
    fun announceSubstitutesSupportLinkAndDropsOtherMarkers() {
        val profile = parse(
            "support-url" to "HTTPS://Support.Example/Path",
            "announce" to b64("Mail {{SS_SUPPORT_LINK}}   {{USERNAME}}\n\n\n\nThanks"),
        )
        // Scheme and host are lower-cased, while the path keeps its case.
        assertEquals("https://support.example/Path", profile.supportUrl)
        assertEquals("Mail https://support.example/Path\n\nThanks", profile.announce)
        // With an http support link, the marker is dropped rather than replaced.
        assertEquals("Mail", parse("support-url" to "http://s.example", "announce" to "Mail {{SS_SUPPORT_LINK}}").announce)
    }

    @Test
    fun linksAreKeptOnlyInTheirExpectedScheme() {
        val links = listOf("happ://routing/add/e30", "https://r.example/rules", "https://Panel.Example")
        val profile = parse("routing" to links[0], "autorouting" to links[1], "profile-web-page-url" to links[2])
        assertEquals(links, listOf(profile.routingLink, profile.autoRoutingUrl, profile.webPageUrl))
        // A link in any other scheme is dropped, which leaves a default profile.
        assertEquals(RemnawaveProfile(), parse("routing" to "https://x", "autorouting" to "http://r", "profile-web-page-url" to "ftp://p"))
    }

    @Test
    fun hwidLimitWinsOverOtherSignals() {
        // Precedence is limit, then not-supported, then active. With no hwid headers the status is
        // NotEnforced, and "TRUE" counts as true.
        assertEquals(HwidStatus.LimitReached, parse("x-hwid-limit" to "TRUE", "x-hwid-not-supported" to "true").hwid)
        assertEquals(HwidStatus.NotSupported, parse("x-hwid-not-supported" to "true", "x-hwid-active" to "true").hwid)
        assertEquals(HwidStatus.Ok, parse("x-hwid-active" to "true", "x-hwid-max-devices-reached" to "yes").hwid)
        assertEquals(HwidStatus.NotEnforced, parse().hwid)
    }
}
