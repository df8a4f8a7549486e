package com.alnoro.jallator.workflow.pages.account

import org.json.JSONArray

/**
 * Which third-party sign-in buttons the server enables, in the order they are shown. The
 * preferences response lists them as login types, for example ["google", "facebook"].
 */
object ThirdPartLoginConfig {
    const val FACEBOOK = "facebook"
    const val GOOGLE = "google"

    class ThirdPartLoginInfo(private val types: List<String>) {
        fun loginTypes(): List<String> = types

        fun hasFacebookLogin(): Boolean = types.contains(FACEBOOK)

        fun hasGoogleLogin(): Boolean = types.contains(GOOGLE)

        companion object {
            /** Entries that are not strings are skipped; a null array enables no button. */
            fun fromJson(array: JSONArray?): ThirdPartLoginInfo {
                val types = ArrayList<String>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val type = array.opt(i)
                        if (type is String) {
                            types.add(type)
                        }
                    }
                }
                return ThirdPartLoginInfo(types)
            }
        }
    }
}
