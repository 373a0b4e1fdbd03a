package ru.sybetec.vpn.core.subscription

import kotlinx.serialization.Serializable

/** `subscription-userinfo`: bytes up and down, the byte limit and the expiry (epoch seconds). */
@Serializable
data class SubscriptionUserInfo(
    val upload: Long? = null,
    val download: Long? = null,
    val total: Long? = null,
    val expire: Long? = null,
) {
    /** Upload plus download; null when the panel sent neither. */
    val usedBytes: Long?
        get() = if (upload == null && download == null) null else (upload ?: 0) + (download ?: 0)

    /** A total of 0 means no limit. */
    val totalBytes: Long?
        get() = total?.takeIf { it > 0 }

    /** An expiry of 0 means the subscription never expires. */
    val expireEpochSeconds: Long?
        get() = expire?.takeIf { it > 0 }
}
