/*
 * Checks an update server for a newer Windows installer, downloads it with resume support,
 * verifies it, and launches it silently through PowerShell. check fetches the manifest, records
 * the check time and validates the file address. download streams into a .part file next to the
 * final name, checks size and SHA-256, then renames it. install verifies the file again before
 * starting it. User preferences hold the last check time and the skipped version code, which
 * dueForCheck, check, skipped and skip share; every file lives in directory, named by version
 * code.
 */
package ru.sybetec.vpn.desktop.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.prefs.Preferences

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import ru.sybetec.vpn.core.update.UpdateManifest
import ru.sybetec.vpn.core.update.UpdateOffer

/**
 * Проверка обновлений, загрузка и установка Windows-сборки по manifest с сервера обновлений.
 *
 * Установка работает только в сборке, где задано системное свойство `jpackage.app-version`.
 */
class WindowsUpdater(
    private val installedVersion: String,
    private val directory: File,
    private val checkUrl: String = CHECK_URL,
) {
    /**
     * Persists across runs and holds the last check timestamp and the skipped version code.
     */
    private val preferences = Preferences.userRoot().node("ru/sybetec/vpn/updates")
    /**
     * Numeric form of the installed version, sent with each check and compared against the
     * manifest.
     */
    private val installedCode = UpdateManifest.versionCodeOf(installedVersion)

    /**
     * Обновление из самой программы работает только на Windows, в сборке с системным свойством
     * `jpackage.app-version` и при адресе проверки по https.
     */
    val supported: Boolean =
        System.getProperty("os.name").startsWith("Windows", ignoreCase = true)
            && System.getProperty("jpackage.app-version") != null
            && checkUrl.startsWith("https://")

    /** Пора ли проверять: с последней проверки прошло не меньше 6 ч или часы ушли назад. */
    fun dueForCheck(now: Long = System.currentTimeMillis()): Boolean {
        // A missing key reads as 0, so the first call is always due. If the last check was at T
        // and now is T + 21_600_000, the age equals the interval, so a check is due. A negative
        // age means the clock went backwards, which also makes a check due.
        val age = now - preferences.getLong(KEY_LAST_CHECK, 0L)
        return age < 0 || age >= CHECK_INTERVAL_MS
    }

    /**
     * Mandatory offers are never treated as skipped; -1 means nothing has been skipped yet.
     */
    fun skipped(offer: UpdateOffer): Boolean =
        !offer.mandatory && preferences.getLong(KEY_SKIPPED, -1L) == offer.versionCode

    fun skip(offer: UpdateOffer) {
        // Only one skipped code is remembered; a new skip overwrites the previous one.
        if (!offer.mandatory) preferences.putLong(KEY_SKIPPED, offer.versionCode)
    }

    /**
     * Returns null when updates are unsupported or the manifest offers nothing newer; network and
     * address errors propagate as exceptions. The check time is saved only after a successful
     * fetch, so a failed fetch leaves dueForCheck true.
     */
    suspend fun check(): UpdateOffer? = withContext(Dispatchers.IO) {
        if (!supported) return@withContext null
        val url = URI("$checkUrl?platform=windows&versionCode=$installedCode")
        val body = fetchText(url)
        preferences.putLong(KEY_LAST_CHECK, System.currentTimeMillis())
        // UpdateManifest.newer also receives the installer size limit; fileAddress throws on a bad
        // address, so such an offer never reaches the caller.
        UpdateManifest.newer(body, installedCode, MAX_SETUP_BYTES, true)?.also {
            // адрес сверяется сразу: чужой хост отклоняется ещё при проверке
            fileAddress(it)
        }
    }

    /** Уже скачанный и проверенный установщик или null. */
    fun downloaded(offer: UpdateOffer): File? =
        target(offer).takeIf { it.length() == offer.size && runCatching { verify(it, offer) }.isSuccess }

    /**
     * Скачивает установщик, докачивая частичный файл, и проверяет его размер и sha256.
     */
    suspend fun download(offer: UpdateOffer, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            // A file already at the final name is reused; if its hash fails, verify deletes it and
            // the download starts again.
            downloaded(offer)?.let {
                onProgress(1f)
                return@withContext it
            }
            directory.mkdirs()
            // The .part name begins with the final name, so cleanup(keep) also keeps an unfinished
            // download.
            val partial = File(directory, target(offer).name + ".part")
            // частичный файл больше заявленного размера не докачиваем
            if (partial.length() > offer.size) partial.delete()
            // For a 100 MiB installer with 40 MiB already saved, 60 MiB remain, so more than 124
            // MiB of free space is required.
            val remaining = offer.size - partial.length()
            require(directory.usableSpace > remaining + FREE_SPACE_HEADROOM) {
                "Недостаточно места на диске для обновления"
            }
            val connection = fileAddress(offer).toURL().openConnection() as HttpURLConnection
            try {
                connection.apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    // Redirects are not followed, so a redirect fails the status check below
                    // instead of leaving the host that fileAddress checked.
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "SYBETEC-APP/$installedVersion (Windows)")
                    // Asks only for the bytes after what the partial file already holds.
                    if (partial.length() > 0) setRequestProperty("Range", "bytes=${partial.length()}-")
                }
                // If the server ignores Range and answers 200, resuming is false. loaded restarts
                // at 0, and the non-append stream truncates the partial file.
                val resuming = partial.length() > 0 && connection.responseCode == HttpURLConnection.HTTP_PARTIAL
                require(resuming || connection.responseCode == HttpURLConnection.HTTP_OK) {
                    "Сервер обновлений ответил ${connection.responseCode}"
                }
                var loaded = if (resuming) partial.length() else 0L
                connection.inputStream.buffered(BUFFER).use { input ->
                    FileOutputStream(partial, resuming).buffered(BUFFER).use { output ->
                        val buffer = ByteArray(BUFFER)
                        // Starting at -1 makes the first chunk report progress. After that,
                        // onProgress fires only when the whole percent changes.
                        var reported = -1
                        do {
                            // при отмене корутины загрузка прерывается, потоки закрываются
                            ensureActive()
                            val size = input.read(buffer)
                            if (size < 0) break
                            loaded += size
                            // больше заявленного размера не принимаем
                            require(loaded <= offer.size) { "Файл обновления больше заявленного" }
                            output.write(buffer, 0, size)
                            // With 50 MiB loaded of 200 MiB, percent is 25.
                            val percent = (loaded * 100 / offer.size).toInt()
                            if (percent != reported) {
                                reported = percent
                                onProgress(loaded.toFloat() / offer.size)
                            }
                        } while (true)
                    }
                }
                // A stream that ended early leaves the partial file in place so the next call can
                // resume.
                require(loaded == offer.size) { "Обновление загрузилось не полностью" }
            } finally {
                connection.disconnect()
            }
            // недокачанный или подменённый файл не выдаётся за обновление
            verify(partial, offer)
            // The verify call above deletes the partial file if its size or hash is wrong.
            val finished = target(offer)
            // File.renameTo can fail when the destination already exists, so the old file is
            // removed first.
            finished.delete()
            require(partial.renameTo(finished)) { "Не удалось сохранить обновление" }
            finished
        }

    /**
     * Снова проверяет файл по манифесту (размер, потом sha256) и отдаёт установщику.
     */
    fun install(offer: UpdateOffer) {
        // downloaded returns null on a size or hash mismatch, so a tampered file is never
        // launched.
        val setup = downloaded(offer) ?: error("Файл обновления повреждён, загрузите его заново")
        // путь к программе: текущий процесс, если это .exe, иначе папка установки по умолчанию
        val application = ProcessHandle.current().info().command().orElse(null)
            ?.takeIf { it.endsWith(".exe", ignoreCase = true) }
            ?: File(System.getenv("ProgramFiles") ?: "C:\\Program Files", "SYBETEC APP\\AIBAT APP.exe").path
        // The script waits for the installer and restarts the application only if the installer
        // exits with 0.
        val script = """
            ${'$'}p = Start-Process -FilePath '${ps(setup.absolutePath)}' -ArgumentList '/SILENT', '/SUPPRESSMSGBOXES', '/NORESTART' -Wait -PassThru
            if (${'$'}p.ExitCode -eq 0) { Start-Process -FilePath '${ps(application)}' }
        """.trimIndent()
        // команда передаётся в Base64 (UTF-16LE), апострофы в путях экранирует ps
        val encoded = Base64.getEncoder().encodeToString(script.toByteArray(Charsets.UTF_16LE))
        // The process is started without waiting, so install returns at once; the update directory
        // is its working directory.
        ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive", "-WindowStyle", "Hidden",
            "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded,
        ).directory(directory).start()
    }

    /**
     * Deletes every file whose name does not start with the kept installer name. listFiles returns
     * null for a missing directory, so nothing happens then.
     */
    fun cleanup(keep: UpdateOffer? = null) {
        val keepName = keep?.let { target(it).name }
        directory.listFiles()?.forEach { file ->
            if (keepName == null || !file.name.startsWith(keepName)) file.delete()
        }
    }

    // адрес из манифеста разрешается относительно checkUrl; допускается только https
    // на том же хосте и файл .exe
    private fun fileAddress(offer: UpdateOffer): URI {
        // A relative manifest url such as setup.exe resolves against the directory of checkUrl on
        // the same host.
        val base = URI(checkUrl)
        val address = base.resolve(offer.url)
        require(address.scheme == "https" && address.host == base.host) {
            "Недоверенный адрес обновления"
        }
        require(address.path.endsWith(".exe", ignoreCase = true)) {
            "Обновление должно быть установщиком .exe"
        }
        return address
    }

    /**
     * Any failure deletes the file so it is not reused, then rethrows. Length is checked before
     * the costlier hash.
     */
    private fun verify(file: File, offer: UpdateOffer) {
        try {
            require(file.length() == offer.size) { "Обновление загрузилось не полностью" }
            val expected = requireNotNull(offer.sha256) { "Сервер не прислал контрольную сумму" }
            require(sha256(file).equals(expected, ignoreCase = true)) {
                "Контрольная сумма обновления не совпала"
            }
        } catch (failure: Exception) {
            file.delete()
            throw failure
        }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered(BUFFER).use { input ->
            val buffer = ByteArray(BUFFER)
            do {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            } while (true)
        }
        // Produces lowercase hex; verify compares it ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Each version code maps to one fixed file name, which downloaded, download and cleanup all
     * rely on.
     */
    private fun target(offer: UpdateOffer) =
        File(directory, "SYBETEC-APP-Setup-${offer.versionCode}.exe")

    private fun fetchText(address: URI): String {
        val connection = (address.toURL().openConnection() as HttpURLConnection)
        try {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 20_000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "SYBETEC-APP/$installedVersion (Windows)")
            }
            require(connection.responseCode == HttpURLConnection.HTTP_OK) {
                "Сервер обновлений ответил ${connection.responseCode}"
            }
            val bytes = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(8 * 1024)
                do {
                    // Reading stops after MAX_RESPONSE_BYTES + 1 bytes. Once 65537 bytes are
                    // buffered, allowed drops to 0, and the size check below rejects the body.
                    val allowed = minOf(buffer.size, MAX_RESPONSE_BYTES + 1 - bytes.size())
                    if (allowed <= 0) break
                    val size = input.read(buffer, 0, allowed)
                    if (size < 0) break
                    bytes.write(buffer, 0, size)
                } while (true)
            }
            require(bytes.size() <= MAX_RESPONSE_BYTES) { "Ответ сервера обновлений слишком большой" }
            // Decodes the body as UTF-8.
            return bytes.toByteArray().decodeToString()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Doubles apostrophes, which is how single-quoted PowerShell strings escape them.
     */
    private fun ps(value: String) = value.replace("'", "''")

    companion object {
        const val CHECK_URL = "https://updates.example/releases/windows/update.json"

        private const val KEY_LAST_CHECK = "lastCheck"
        private const val KEY_SKIPPED = "skippedVersion"
        // 6 hours, which is 21_600_000 ms.
        private const val CHECK_INTERVAL_MS = 6L * 60L * 60L * 1000L

        private const val MAX_RESPONSE_BYTES = 64 * 1024
        private const val MAX_SETUP_BYTES = 500L * 1024L * 1024L
        private const val FREE_SPACE_HEADROOM = 64L * 1024L * 1024L
        private const val BUFFER = 128 * 1024

        // 1_572_864 bytes gives "1,5 МБ". The decimal point is replaced by a comma.
        fun formatSize(bytes: Long): String =
            "%.1f МБ".format(bytes / 1024.0 / 1024.0).replace('.', ',')
    }
}
