package ru.sybetec.vpn.core.config

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okio.Buffer
import okio.ByteString.Companion.encodeUtf8
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Downloads the geo files into staging files, moves them into place and then writes a record of their sources,
 * so the store only counts as ready for the set that was last written completely.
 */
class GeoAssetStore(
    private val client: HttpClient,
    private val fileSystem: FileSystem,
    val directory: String,
    private val nowMillis: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // Serializes refreshes so two runs never write the same ".part" files.
    private val refreshMutex = Mutex()

    private val root: Path get() = directory.toPath()
    private val geoIp: Path get() = root / "geoip.dat"
    private val geoSite: Path get() = root / "geosite.dat"
    private var expectedSource: String? = null

    /** Geo kinds that must be present for the store to count as ready. */
    private var requiredKinds: Set<String> = setOf("geoip", "geosite")

    fun useSources(
        ip: String?,
        site: String?,
        required: Set<String> = setOf("geoip", "geosite"),
    ) {
        requiredKinds = required
        val urls = mapOf("geoip" to ip, "geosite" to site)
        // Without a URL for every required kind there is no source to expect.
        expectedSource = if (required.isEmpty() || required.any { urls[it].isNullOrBlank() }) null
        else fingerprint(ip.orEmpty(), site.orEmpty())
    }

    private fun fingerprint(ip: String, site: String): String =
        ("$ip\n$site").encodeUtf8().sha256().hex()

    private fun sourceRecord(): List<String> =
        try {
            // A missing or unreadable record yields an empty list, which makes the store not
            // ready.
            fileSystem.read(root / "sources.sha256") { readUtf8() }.lines()
        } catch (_: Throwable) { emptyList() }

    val needsRefresh: Boolean
        get() {
            if (expectedSource == null) return false
            if (!ready) return true
            // A missing or unparsable time counts as 0, so a refresh is due.
            val checkedAt = sourceRecord().getOrNull(1)?.toLongOrNull() ?: 0L
            // Refresh once the recorded download is older than a week.
            return nowMillis() - checkedAt > 7L * 24L * 60L * 60L * 1_000L
        }

    // Ready needs a matching fingerprint, every required kind listed in the record, and each file
    // larger than MIN_PLAUSIBLE_SIZE.
    val ready: Boolean
        get() = expectedSource != null
                && sourceRecord().firstOrNull() == expectedSource
                && requiredKinds.all { sourceRecord().getOrNull(2).orEmpty().split(",").contains(it) }
                && requiredKinds.all { kind ->
                    val file = root / "$kind.dat"
                    (runCatching { fileSystem.metadata(file).size }.getOrNull() ?: 0L) > MIN_PLAUSIBLE_SIZE
                }

    suspend fun refresh(geoIpUrl: String, geoSiteUrl: String): Result<Unit> =
        try {
            refreshMutex.withLock {
                withContext(Dispatchers.Default) {
                    fileSystem.createDirectories(root)
                    // Blank URLs and kinds that are not required are skipped.
                    val wanted = mapOf(geoIp to geoIpUrl, geoSite to geoSiteUrl)
                        .filterValues { it.isNotBlank() }
                        .filterKeys { it.name.removeSuffix(".dat") in requiredKinds }
                    check(wanted.isNotEmpty()) { "Ссылки гео-списков не указаны" }
                    val staged = wanted.keys.associateWith { target -> target.parent!! / "${target.name}.part" }
                    try {
                        wanted.forEach { (target, url) -> download(url, staged.getValue(target)) }
                        // The complete source receipt is the commit fence; stale geo files never survive an interrupted
                        // refresh under that receipt.
                        fileSystem.delete(root / "sources.sha256", mustExist = false)
                        // Targets are replaced only after every download succeeded. The ".part"
                        // files sit next to their targets, so each move stays within one
                        // directory.
                        staged.forEach { (target, temporary) -> fileSystem.atomicMove(temporary, target) }
                        // The record is written last and holds three lines: the URL fingerprint,
                        // the download time in epoch millis, and the comma-separated kinds
                        // written. `ready` and `needsRefresh` read them by position.
                        fileSystem.write(root / "sources.sha256") {
                            writeUtf8(
                                fingerprint(geoIpUrl, geoSiteUrl) + "\n" +
                                        nowMillis() + "\n" +
                                        wanted.keys.joinToString(",") { it.name.removeSuffix(".dat") }
                            )
                        }
                    } finally {
                        // After a successful move the staged paths no longer exist, so this only
                        // removes leftovers from a failed run.
                        staged.values.forEach { fileSystem.delete(it, mustExist = false) }
                    }
                }
            }
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels instead of returning a
            // failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    private suspend fun download(url: String, target: Path) {
        require(url.startsWith("https://", ignoreCase = true)) { "Ссылка на гео-файл должна быть HTTPS" }
        try {
            client.prepareGet(url).execute { response ->
                check(response.status.value == 200) { "Сервер гео-списков ответил ${response.status.value}" }
                val channel = response.bodyAsChannel()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                fileSystem.sink(target).use { sink ->
                    val staged = Buffer()
                    while (true) {
                        val read = channel.readAvailable(buffer)
                        if (read < 0) break
                        // Geo DAT files begin with the protobuf tag byte 0x0A of field one; any other first byte
                        // means the response is not a geo file.
                        check(total != 0L || read == 0 || buffer[0] == '\n'.code.toByte()) {
                            "Ответ не является гео-файлом"
                        }
                        total += read
                        // The limit is 134,217,728 bytes, and the download aborts as soon as it is
                        // exceeded.
                        check(total <= MAX_GEO_BYTES) { "Гео-файл слишком большой" }
                        staged.write(buffer, 0, read)
                        sink.write(staged, read.toLong())
                    }
                }
                // Responses no larger than the plausible minimum are treated as truncated.
                check(total > MIN_PLAUSIBLE_SIZE) { "Гео-файл скачался не полностью" }
            }
        } catch (error: Exception) {
            // The partial staging file is removed before the error propagates.
            fileSystem.delete(target, mustExist = false)
            throw error
        }
    }

    private companion object {
        const val MIN_PLAUSIBLE_SIZE = 8
        const val MAX_GEO_BYTES = 128L * 1024L * 1024L
    }
}
