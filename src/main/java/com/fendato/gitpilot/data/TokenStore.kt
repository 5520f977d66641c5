/*
 * Persists the token and username in a private SharedPreferences file. save writes both keys in
 * one edit, and clear wipes the whole file. Each edit is applied without waiting for the disk
 * write.
 */
package com.fendato.gitpilot.data

import android.content.Context

/** Keeps the personal access token and its username across restarts. */
class TokenStore(context: Context) {

    private val prefs = context.getSharedPreferences("gitpilot_auth", Context.MODE_PRIVATE)

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)

    fun getUsername(): String? = prefs.getString(KEY_USERNAME, null)

    fun save(token: String, username: String) {
        prefs.edit().putString(KEY_TOKEN, token).putString(KEY_USERNAME, username).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USERNAME = "username"
    }
}
