package com.valtavia.library.utils.log

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Pretty-prints a JSON text for the log; other text comes back as it is. */
object JsonFormat {

    @JvmStatic
    fun format(json: String?): String {
        if (json == null) return "null"
        val text = json.trim()
        return try {
            when {
                text.startsWith("{") -> JSONObject(text).toString(2)
                text.startsWith("[") -> JSONArray(text).toString(2)
                else -> text
            }
        } catch (e: JSONException) {
            text
        }
    }
}
