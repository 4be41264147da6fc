package tracking

import org.json.JSONObject

object JsonUtil {
    /** The object's top-level entries, each value as its text. */
    fun toMap(json: JSONObject): Map<String, String> =
        json.keys().asSequence().associateWith { json.get(it).toString() }
}
