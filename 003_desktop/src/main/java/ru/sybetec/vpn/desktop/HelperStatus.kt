/*
 * Helper states, ordered differently from HelperBridge.Code and lacking Failed.
 */
package ru.sybetec.vpn.desktop

enum class HelperStatus { NotRegistered, RequiresApproval, Enabled, NotFound, Unknown }
