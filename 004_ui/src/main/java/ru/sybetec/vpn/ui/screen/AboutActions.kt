/*
 * Callback contract the about screen uses to ask its host to open a link.
 */
package ru.sybetec.vpn.ui.screen

interface AboutActions { fun onOpenUrl(url: String) }
