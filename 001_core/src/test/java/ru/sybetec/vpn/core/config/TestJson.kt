/*
 * Short accessors over kotlinx JsonElement, so the config tests can index parsed output like
 * nested maps and lists.
 */
package ru.sybetec.vpn.core.config

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun json(text: String): JsonElement = Json.parseToJsonElement(text)
/**
 * getValue throws on a missing key, so a wrong path fails the test instead of giving null.
 */
internal operator fun JsonElement.get(key: String): JsonElement = jsonObject.getValue(key)
internal operator fun JsonElement.get(index: Int): JsonElement = jsonArray[index]
internal fun JsonElement.has(key: String): Boolean = key in jsonObject
internal val JsonElement.str: String get() = jsonPrimitive.content
internal val JsonElement.strs: List<String> get() = jsonArray.map { it.str }
