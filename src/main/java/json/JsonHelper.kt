/*
 * Narrows kotlinx.serialization JSON elements to the kind a caller expects. Each function checks
 * the element's type or content and returns null, or an empty map for asMap, instead of throwing.
 */
package json

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/**
 * Safe views of a parsed JSON tree: each returns null (or an empty map) when the element is not of
 * the asked kind.
 */
object JsonHelper {
    /**
     * Any element that is not an object, such as an array or a primitive, gives an empty map, so
     * callers cannot tell it apart from an empty object.
     */
    fun asMap(element: JsonElement): Map<String, JsonElement> = element as? JsonObject ?: emptyMap()

    fun asObject(element: JsonElement): JsonObject? = element as? JsonObject

    fun asPrimitive(element: JsonElement): JsonPrimitive? = element as? JsonPrimitive

    /**
     * intOrNull returns null when the content is not a whole number in Int range, such as 1.5 or
     * abc.
     */
    fun asInt(primitive: JsonPrimitive): Int? = primitive.intOrNull

    /**
     * booleanOrNull returns null when the content is not a boolean literal, such as 1.
     */
    fun asBoolean(primitive: JsonPrimitive): Boolean? = primitive.booleanOrNull
}
