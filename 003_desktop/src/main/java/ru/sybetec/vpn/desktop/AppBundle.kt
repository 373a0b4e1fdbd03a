package ru.sybetec.vpn.desktop

import java.io.File

/**
 * Where the app is running from. The App Store build is recognised by the packet tunnel extension
 * shipped inside its application bundle.
 */
object AppBundle {
    /**
     * `.../SYBETEC VPN.app/Contents` when running inside an application bundle, null when running
     * from a plain JDK install.
     *
     * `java.home` lies somewhere below `Contents`, so walking up at most [SEARCH_DEPTH] parents
     * finds it.
     */
    val contents: File? by lazy {
        // The loop moves to the parent before checking, so java.home itself is never taken as
        // Contents; a missing java.home yields null.
        var dir: File? = System.getProperty("java.home")?.let(::File)
        repeat(SEARCH_DEPTH) {
            dir = dir?.parentFile
            val candidate = dir
            if (candidate != null && candidate.name == "Contents") {
                // Only a `Contents` directory that belongs to a `.app` bundle counts.
                val app = candidate.parentFile
                if (app?.name?.endsWith(".app") == true) return@lazy candidate
            }
        }
        null
    }

    val isAppStoreBuild: Boolean by lazy {
        val dir = contents ?: return@lazy false
        // Only a directory counts; a plain file with this name does not mark the App Store build.
        File(dir, "PlugIns/SybetecVpnTunnel.appex").isDirectory
    }

    /**
     * Reads a string straight from `Contents/Info.plist`. Null outside a bundle, when the file is
     * missing or when the key has no string value.
     */
    fun infoString(key: String): String? {
        val dir = contents ?: return null
        val plist = File(dir, "Info.plist").takeIf { it.isFile }?.readText() ?: return null
        // The string must follow its key with only whitespace between; the first match wins, and
        // entities such as &amp; come back unescaped.
        val pair = Regex("<key>${Regex.escape(key)}</key>\\s*<string>([^<]*)</string>").find(plist)
        return pair?.groupValues?.get(1)
    }

    private const val SEARCH_DEPTH = 5
}
