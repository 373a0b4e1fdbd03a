/*
 * Checks from the command line that the engine is installed, printing its version, then parses the
 * subscription file named by the first argument.
 */
package ru.sybetec.vpn.desktop

import java.io.File

import ru.sybetec.vpn.core.subscription.ShareLinkParser

/** Проверка связки «ядро + разбор подписки» из командной строки. */
fun main(args: Array<String>) {
    val controller =
        MacTunnelController(
            File(System.getProperty("user.home"), "Library/Application Support/SYBETEC VPN/engine"),
        )
    println("ядро: " + (controller.coreVersion() ?: "не установлено"))
    // Null when no argument is given or it names no regular file, so parsing is skipped.
    val sub = args.firstOrNull()?.let(::File)?.takeIf { it.isFile }?.readText()
    if (sub == null) {
        println("подписка не передана — проверка разбора пропущена")
        return
    }
    val nodes = ShareLinkParser.parseAll(sub)
    println("узлов разобрано: " + nodes.size)
    nodes.take(3).forEach { println("  ${it.name} (${it.server})") }
}
