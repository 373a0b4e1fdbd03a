/*
 * Failure raised when writing the Windows startup entry fails; as an IllegalStateException,
 * generic handlers still catch it.
 */
package ru.sybetec.vpn.desktop.startup

internal class StartupRegistrationException(message: String) : IllegalStateException(message)
