package ru.sybetec.vpn.desktop

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Клиент привилегированной службы и управление её регистрацией.
 *
 * Регистрация и снятие идут через инструмент sybetec-register в bundle. Поднятие/остановка
 * **туннеля** идут через unix-сокет службы.
 */
class PrivilegedHelper(
    /** Корень .app-bundle, либо null вне установленного приложения. */
    private val bundle: File?,
) {
    /**
     * Recomputed on each access; null without a bundle or when the tool is missing or not
     * executable.
     */
    private val registerTool: File?
        get() {
            val root = bundle ?: return null
            val tool = File(root, "Contents/MacOS/sybetec-register")
            return tool.takeIf { it.canExecute() }
        }

    /** Текущее состояние регистрации. */
    fun status(): HelperStatus {
        val tool = registerTool ?: return HelperStatus.NotFound
        val out = run(tool, "status") ?: return HelperStatus.Unknown
        // Classifies the tool's text by substring, first match wins; unrecognised output becomes
        // Unknown.
        return when {
            out.contains("включена") -> HelperStatus.Enabled
            out.contains("одобрения") -> HelperStatus.RequiresApproval
            out.contains("не зарегистрирована") -> HelperStatus.NotRegistered
            out.contains("не найдена") -> HelperStatus.NotFound
            else -> HelperStatus.Unknown
        }
    }

    /**
     * Регистрирует службу.
     * Возвращает итоговый статус; при ошибке — failure с сообщением.
     */
    fun register(): Result<HelperStatus> {
        val tool = registerTool
            ?: return Result.failure(IllegalStateException("Служба доступна только в установленном приложении"))
        // Only a launch or read failure is an error; the exit code is ignored, so the result comes
        // from status().
        run(tool, "register")
            ?: return Result.failure(IllegalStateException("Не удалось зарегистрировать службу"))
        return Result.success(status())
    }

    /** Снимает службу. */
    fun unregister(): Result<HelperStatus> {
        val tool = registerTool
            ?: return Result.failure(IllegalStateException("Служба доступна только в установленном приложении"))
        run(tool, "unregister")
            ?: return Result.failure(IllegalStateException("Не удалось снять службу"))
        return Result.success(status())
    }

    /** Поднять туннель через сокет службы. */
    fun startTunnel(enginePath: String, configPath: String): Result<Unit> {
        // Base64 JSON keeps spaces or newlines in paths from breaking the one-line request.
        val data = Base64.getEncoder().encodeToString(
            buildJsonObject {
                put("enginePath", enginePath)
                put("configPath", configPath)
            }.toString().encodeToByteArray(),
        )
        return command("START $data").map { }
    }

    /** Остановить туннель через сокет службы. */
    fun stopTunnel(): Result<Unit> = command("STOP").map { }

    /** Жив ли туннель под службой. */
    fun tunnelRunning(): Boolean = command("STATUS").getOrNull() == "RUNNING"

    /** Один запрос к службе по unix-сокету; ответ с префиксом `ERR` становится ошибкой. */
    private fun command(request: String): Result<String> = runCatching {
        val address = UnixDomainSocketAddress.of(SOCKET)
        SocketChannel.open(StandardProtocolFamily.UNIX).use { channel ->
            channel.connect(address)
            // Each request is a single newline-terminated line.
            channel.write(ByteBuffer.wrap("$request\n".encodeToByteArray()))
            val buf = ByteBuffer.allocate(1024)
            // Only what one read returns, at most 1024 bytes, becomes the reply; a longer or split
            // reply is cut.
            channel.read(buf)
            buf.flip()
            val line = String(buf.array(), 0, buf.limit(), Charsets.UTF_8).trim()
            // "ERR bad path" becomes a failure with message "bad path".
            if (line.startsWith("ERR")) error(line.removePrefix("ERR").trim())
            line
        }
    }

    /** Запускает инструмент регистрации и возвращает его вывод, либо null при сбое. */
    private fun run(tool: File, argument: String): String? = runCatching {
        val process = ProcessBuilder(tool.absolutePath, argument)
            .redirectErrorStream(true)
            .start()
        // Reading to end before waiting keeps a full pipe from stalling the tool; stderr is merged
        // in.
        val out = process.inputStream.bufferedReader().readText()
        // The wait result is ignored: output is returned even if the tool is still running after
        // 15 seconds.
        process.waitFor(15, TimeUnit.SECONDS)
        out
    }.getOrNull()

    private companion object {
        /** unix-сокет службы. */
        const val SOCKET = "/var/run/ru.sybetec.vpn.helper.sock"
    }
}
