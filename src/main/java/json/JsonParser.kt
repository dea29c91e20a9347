/*
 * Uses the default Json configuration, so malformed text throws a SerializationException instead
 * of returning null.
 */
package json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Parses a JSON text into a tree (the account view models read their API replies through it).
 */
object JsonParser {
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)
}
