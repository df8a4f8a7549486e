package com.alnoro.wrenda.commonlibrary.tools

import com.google.gson.Gson
import org.json.JSONObject

/**
 * JSON helpers: one shared Gson, and JSONObject readers that also accept the loose forms the
 * server sends (numbers and "1"/"0" for booleans, JSON null for absent strings).
 */
class JsonSupport {

    /** Receives each member of an object whose value is itself an object. */
    fun interface ObjectVisitor {
        fun visit(value: JSONObject, key: String)
    }

    companion object {
        private val gson: Gson by lazy { Gson() }

        @JvmStatic
        fun getGsonInstance(): Gson = gson

        /**
         * Like JSONObject.optBoolean, but numbers count (0 is false) and so do the strings "1" and
         * "0"; anything else, a missing name or JSON null gives the fallback.
         */
        @JvmStatic
        fun optBoolean(json: JSONObject?, name: String, fallback: Boolean): Boolean {
            if (json == null || !json.has(name) || json.isNull(name)) return fallback
            return when (val value = json.opt(name)) {
                is Boolean -> value
                is Number -> value.toDouble() != 0.0
                else -> when (value.toString().trim().lowercase()) {
                    "true", "1" -> true
                    "false", "0" -> false
                    else -> fallback
                }
            }
        }

        /** The string under name; the fallback when it is missing or JSON null. */
        @JvmStatic
        fun optString(json: JSONObject?, name: String, fallback: String?): String? {
            if (json == null || !json.has(name) || json.isNull(name)) return fallback
            return json.opt(name)?.toString() ?: fallback
        }

        /** Calls the visitor for every member whose value is an object; other members are skipped. */
        @JvmStatic
        fun iteratorJSON(json: JSONObject?, visitor: ObjectVisitor) {
            if (json == null) return
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.optJSONObject(key) ?: continue
                visitor.visit(value, key)
            }
        }
    }
}
