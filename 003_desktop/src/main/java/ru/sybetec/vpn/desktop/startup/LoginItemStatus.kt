/*
 * Four states that LoginItems implementations report for a launch-at-login registration.
 */
package ru.sybetec.vpn.desktop.startup

internal enum class LoginItemStatus { Disabled, Enabled, NeedsApproval, Unavailable }
