/*
 * Describes a TCP probe outcome as either a success with elapsed milliseconds or one fixed failure
 * kind.
 */
package ru.sybetec.vpn.ui.latency

sealed interface TcpProbeResult {
    data class Success(val millis: Long) : TcpProbeResult

    /**
     * Each failure kind carries a fixed human-readable reason in Russian.
     */
    enum class Failure(val reason: String) : TcpProbeResult {
        NoNetwork("нет подходящего сетевого интерфейса"),
        Dns("не удалось получить IP-адрес"),
        Socket("не удалось подготовить сокет"),
        Timeout("истекло время ожидания TCP"),
        Refused("сервер отклонил TCP-соединение"),
        Connection("не удалось установить TCP-соединение"),
        InvalidEndpoint("некорректный адрес или порт"),
        Unknown("непредвиденная ошибка проверки"),
    }
}
