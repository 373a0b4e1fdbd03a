package ru.sybetec.vpn.core.subscription

/** Ответ сервера превысил допустимый размер. */
class ResponseTooLargeException : Exception()
