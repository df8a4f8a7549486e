package com.alnoro.jallator.workflow.pages.account

import com.alnoro.jallator.tools.PreferenceStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the account settings that come with the server preferences: the third-party sign-in
 * buttons. They are stored, so the sign-in pages show the last known buttons before (or without)
 * a fresh preferences response.
 */
object AccountHelper {
    const val THIRD_PART_LOGIN_KEY = "third_part_login"

    /**
     * A response without the key keeps what was stored; an explicit null or a value that is
     * not an array turns the buttons off.
     */
    fun updateFromPreferences(result: JSONObject?) {
        if (result == null || !result.has(THIRD_PART_LOGIN_KEY)) {
            return
        }
        val types = result.optJSONArray(THIRD_PART_LOGIN_KEY) ?: JSONArray()
        PreferenceStore.instance().putString(THIRD_PART_LOGIN_KEY, types.toString())
    }

    fun getThirdPartInfo(): ThirdPartLoginConfig.ThirdPartLoginInfo {
        val stored = PreferenceStore.instance().getString(THIRD_PART_LOGIN_KEY, null)
        val types = try {
            if (stored == null) null else JSONArray(stored)
        } catch (e: Exception) {
            null
        }
        return ThirdPartLoginConfig.ThirdPartLoginInfo.fromJson(types)
    }
}
