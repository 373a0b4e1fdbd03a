/*
 * Implements AppStoreTunnelSession on top of a native library. Each public method checks the
 * lazily computed available flag first. If the library is absent, the method returns a failure,
 * null, false or -1 and never reaches an external function. Native calls report integer codes, and
 * outcome maps them to Result. On failure, the message comes from error.txt, which the native side
 * leaves in the shared directory.
 */
package ru.sybetec.vpn.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import ru.sybetec.vpn.core.config.AppleStartupReport

/**
 * Мост к нативной библиотеке туннеля macOS. Параметры, ошибки и отчёт о запуске
 * передаются через файлы в общем рабочем каталоге.
 */
object TunnelBridge : AppStoreTunnelSession {

    /** Рабочий каталог для обмена файлами с нативной стороной. */
    val directory: File = File(
        System.getProperty("user.home"),
        "Library/Application Support/SYBETEC VPN/tunnel",
    ).apply { mkdirs() }

    private const val LIBRARY_NAME = "libaibattunnel.dylib"

    /** Библиотека загружается однократно, при первом обращении. */
    override val available: Boolean by lazy {
        val candidates = listOf(
            AppBundle.contents?.let { File(it, "MacOS/$LIBRARY_NAME") },
            File("desktopApp/build/helpers/$LIBRARY_NAME"),
        )
        // The bundle copy is preferred over the build output, and a null bundle contents entry is
        // dropped. If neither file exists, available is false.
        val library = candidates.filterNotNull().firstOrNull { it.isFile } ?: return@lazy false
        // A load error becomes false rather than an exception. Because the value is lazy, loading
        // is attempted once and the result is cached.
        runCatching { System.load(library.absolutePath) }.isSuccess
    }

    /** Сохраняет или удаляет параметры и вызывает нативную установку. */
    override fun install(providerJson: String?): Result<Unit> {
        // Checked before touching the directory, so nothing is written when the native side cannot
        // act on it.
        if (!available) return Result.failure(IllegalStateException("Модуль VPN не загружен"))
        val request = File(directory, "request.json")
        if (providerJson != null) {
            val directoryPath = directory.toPath()
            // Каталог доступен только владельцу.
            Files.setPosixFilePermissions(
                directoryPath,
                java.nio.file.attribute.PosixFilePermissions.fromString("rwx------"),
            )
            // Параметры пишутся во временный файл и заменяются атомарно, чтобы читатель
            // видел лишь полностью записанный файл.
            val staged = Files.createTempFile(
                directoryPath,
                "request-",
                ".json",
                java.nio.file.attribute.PosixFilePermissions.asFileAttribute(
                    java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"),
                ),
            )
            // On success the move consumes the staged file, making the deleteIfExists below a
            // no-op. If writing or moving fails, it removes the leftover temporary file, and the
            // exception propagates out of install.
            try {
                Files.writeString(staged, providerJson)
                Files.move(
                    staged,
                    request.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } finally {
                Files.deleteIfExists(staged)
            }
        } else {
            // A null argument removes any previous parameters before nativeInstall runs.
            request.delete()
        }
        // nativeInstall is called only after request.json is written or deleted, so it sees the
        // final state.
        return outcome(nativeInstall())
    }

    override fun hasConfiguration(): Boolean = available && nativeHasConfiguration() == 1

    override fun start(): Result<Unit> =
        if (!available) Result.failure(IllegalStateException("Модуль VPN не загружен"))
        else outcome(nativeStart())

    override fun stop() {
        // Unlike start, a native failure here is thrown rather than returned. When the library is
        // missing, stop does nothing.
        if (available) outcome(nativeStop()).getOrThrow()
    }

    override fun reconnectEnabled(): Boolean = available && nativeReconnectEnabled() == 1

    /**
     * Returns -1 when the library is unavailable; other values come straight from native code.
     */
    override fun status(): Int = if (available) nativeStatus() else -1

    override fun startupReport(): AppleStartupReport? {
        if (!available) return null
        // Asks the native side to refresh the report before reading it, so the file check below
        // sees current data.
        nativeRefreshStartupStatus()
        val file = File(directory, "startup-status.json")
        return runCatching {
            // The report is accepted only if it is at most 8192 bytes and was modified within the
            // last 6000 ms. A file modified 7 s ago yields null, and any read or parse exception
            // also yields null through runCatching.
            if (
                file.isFile &&
                file.length() <= 8192L &&
                System.currentTimeMillis() - file.lastModified() <= 6_000L
            ) {
                AppleStartupReport.parse(file.readText())
            } else {
                null
            }
        }.getOrNull()
    }

    /** Текст последней ошибки разрыва, если нативная сторона её сообщила. */
    override fun lastDisconnectError(): String? = if (available && nativeFetchLastError() == 1) errorText() else null

    /**
     * Zero or negative timestamps are treated as not connected and become null.
     */
    override fun connectedSinceMillis(): Long? = if (!available) null else nativeConnectedSince().takeIf { it > 0 }

    /**
     * Passes 1 for sent bytes and 0 for received bytes; negative counts become null.
     */
    override fun bytes(sent: Boolean): Long? = if (!available) null else nativeBytes(if (sent) 1 else 0).takeIf { it >= 0L }

    /** Состояние Kill Switch по данным нативной стороны. */
    override fun killSwitchEnabled(): Boolean? = if (!available) null else nativeKillSwitchEnabled() == 1

    /** Включает или выключает Kill Switch через нативную сторону. */
    override fun setKillSwitch(enabled: Boolean): Result<Unit> {
        if (!available) return Result.failure(IllegalStateException("Модуль VPN не загружен"))
        return outcome(nativeSetKillSwitch(if (enabled) 1 else 0))
    }

    /** Блокирует ли Kill Switch трафик; читается из отчёта startup-status.json. */
    override fun killSwitchBlocking(): Boolean = startupReport()?.killSwitchBlocking ?: false

    /**
     * Zero means success. Any other code becomes a failure whose message is the trimmed error.txt
     * text, or a generic message when that file is absent.
     */
    private fun outcome(code: Int): Result<Unit> =
        if (code == 0) Result.success(Unit)
        else Result.failure(IllegalStateException(errorText() ?: "Ошибка VPN"))

    private fun errorText(): String? {
        val file = File(directory, "error.txt")
        return if (file.isFile) file.readText().trim() else null
    }

    private external fun nativeInstall(): Int
    private external fun nativeHasConfiguration(): Int
    private external fun nativeStart(): Int
    private external fun nativeStop(): Int
    private external fun nativeReconnectEnabled(): Int
    private external fun nativeStatus(): Int
    private external fun nativeRefreshStartupStatus()
    private external fun nativeFetchLastError(): Int
    private external fun nativeConnectedSince(): Long
    private external fun nativeBytes(sent: Int): Long
    private external fun nativeKillSwitchEnabled(): Int
    private external fun nativeSetKillSwitch(enabled: Int): Int
}
