package ru.sybetec.vpn.desktop

import java.io.File
import java.net.IDN
import java.net.InetAddress

/**
 * Разрешение имён через нативную библиотеку `libaibatnetwork.dylib` из бандла приложения.
 */
object MacNetworkDns {
    val available: Boolean by lazy {
        val library = AppBundle.contents?.let { File(it, "MacOS/libaibatnetwork.dylib") }
        // Evaluated once; a missing bundle or a failed load keeps resolve empty.
        library?.isFile == true && runCatching { System.load(library.absolutePath) }.isSuccess
    }

    /**
     * Адреса [host] от нативного резолвера: ответ приходит строками, по одному адресу на строку.
     * При любой ошибке или если не запрошен ни IPv4, ни IPv6 — пустой список.
     */
    fun resolve(host: String, index: Int, ipv4: Boolean, ipv6: Boolean, timeoutMs: Int): List<InetAddress> {
        if (!available || !(ipv4 || ipv6)) return emptyList()
        return runCatching {
            // IPv6 literals skip IDN; names become ASCII, e.g. пример.рф → xn--e1afmkfd.xn--p1ai.
            val name = if (':' in host) host else IDN.toASCII(host)
            nativeResolve(name, index, ipv4, ipv6, timeoutMs)
                ?.lineSequence()
                ?.filter(String::isNotEmpty)
                ?.map(InetAddress::getByName)
                ?.distinct()
                ?.toList()
                ?: emptyList()
        }.getOrDefault(emptyList())
    }

    private external fun nativeResolve(name: String, index: Int, ipv4: Boolean, ipv6: Boolean, timeoutMs: Int): String?
}
