/*
 * Finds the native bridge library beside the app bundle, in the Compose resources directory or in
 * a local build folder, and loads it once on first use. Helper status, register and unregister
 * requests are then forwarded to it. Every public method checks available first, so without the
 * library the Code calls return NotFound and the Boolean checks return false.
 */
package ru.sybetec.vpn.desktop

import java.io.File

object HelperBridge {
    /**
     * call maps the native Int by ordinal, so reordering changes results: 1 is Enabled, 5 is
     * Failed.
     */
    enum class Code { NotRegistered, Enabled, RequiresApproval, NotFound, Unknown, Failed }

    private const val LIBRARY_NAME = "libaibatbridge.dylib"
    private const val BUNDLE_SEARCH_DEPTH = 5
    private val library: File? by lazy {
        val directories = buildList {
            val home = System.getProperty("java.home")
            var current: File? = home?.let(::File)
            // Each of up to five ancestors of java.home that is named Contents adds its MacOS
            // folder, nearest first; e.g. java.home A.app/Contents/runtime/Contents/Home yields
            // runtime/Contents/MacOS, then A.app/Contents/MacOS.
            repeat(BUNDLE_SEARCH_DEPTH) {
                current = current?.parentFile
                if (current?.name == "Contents") add(File(current, "MacOS"))
            }
            System.getProperty("compose.application.resources.dir")?.let { add(File(it)) }
            add(File("desktopApp/build/helpers"))
        }
        // The first existing file wins; null makes available false.
        directories.map { File(it, LIBRARY_NAME) }.firstOrNull(File::isFile)
    }

    val available: Boolean by lazy {
        val file = library ?: return@lazy false
        // A load error leaves available false for the life of the process.
        runCatching { System.load(file.absolutePath) }.isSuccess
    }

    fun status(): Code = call(::nativeStatus)

    fun register(): Code = call(::nativeRegister)

    fun unregister(): Code = call(::nativeUnregister)

    fun runningInsideApp(): Boolean = available && runCatching { nativeBundleIsApp() == 1 }.getOrDefault(false)

    fun diagnose(): Boolean = available && runCatching { nativeDiagnose() == 1 }.getOrDefault(false)

    /**
     * Maps the native result code onto [Code] by ordinal: a thrown error becomes [Code.Failed],
     * an out-of-range value [Code.Unknown].
     */
    private fun call(action: () -> Int): Code {
        if (!available) return Code.NotFound
        val code = runCatching { action() }.getOrDefault(Code.Failed.ordinal)
        return Code.entries.getOrElse(code) { Code.Unknown }
    }

    private external fun nativeStatus(): Int
    private external fun nativeRegister(): Int
    private external fun nativeUnregister(): Int
    private external fun nativeBundleIsApp(): Int
    private external fun nativeDiagnose(): Int
}
