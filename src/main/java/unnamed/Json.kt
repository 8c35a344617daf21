package unnamed

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

typealias JsonObjectNode = JsonObject
typealias JsonPrimitiveNode = JsonPrimitive
typealias JsonArrayNode = JsonArray
typealias JsonNullNode = JsonNull

fun JsonElement.asPrimitive(): JsonPrimitive = asJsonPrimitive

fun JsonElement.asObject(): JsonObject = asJsonObject

fun JsonElement.asArray(): JsonArray = asJsonArray

fun JsonPrimitive.asBoolean(): Boolean = getAsBoolean()

/** The Boolean, Number or String the primitive holds. */
val JsonPrimitive.value: Any
    get() = when {
        isBoolean -> getAsBoolean()
        isNumber -> getAsNumber()
        else -> getAsString()
    }

val JsonArray.elements: Iterable<JsonElement>
    get() = this

fun JsonObject.putString(key: String, value: String) = addProperty(key, value)

fun JsonObject.putNumber(value: Number, key: String) = addProperty(key, value)
