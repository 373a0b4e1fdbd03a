package ru.sybetec.vpn.core.subscription

import io.ktor.http.HttpStatusCode

/**
 * Any 2xx code counts as success; redirects and errors do not.
 */
internal fun HttpStatusCode.isSuccess(): Boolean = value in 200..299
