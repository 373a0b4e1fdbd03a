/*
 * Exception carrying only a message; the fetcher maps its failures to it.
 */
package ru.sybetec.vpn.core.subscription

class SubscriptionException(message: String) : Exception(message)
