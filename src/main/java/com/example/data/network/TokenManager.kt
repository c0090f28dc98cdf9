package com.example.data.network

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps the backend's access and refresh token in SharedPreferences.
 * One instance per process; it always reads the prefs of the latest application context that
 * getInstance saw, so an instance held by ApiClient's interceptor never reads a stale context
 * (Robolectric gives each test a new Application).
 */
class TokenManager private constructor(@Volatile private var appContext: Context) {

    private val prefs: SharedPreferences
        get() = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    fun saveTokens(accessToken: String, refreshToken: String) {
        prefs.edit().putString(KEY_ACCESS, accessToken).putString(KEY_REFRESH, refreshToken).apply()
    }

    fun saveAccessToken(accessToken: String) {
        prefs.edit().putString(KEY_ACCESS, accessToken).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).apply()
    }

    companion object {
        private const val PREFS_NAME = "hac_auth_tokens"
        private const val KEY_ACCESS = "access_token"
        private const val KEY_REFRESH = "refresh_token"

        @Volatile
        private var instance: TokenManager? = null

        fun getInstance(context: Context): TokenManager {
            val app = context.applicationContext ?: context
            val tm = instance ?: synchronized(this) { instance ?: TokenManager(app).also { instance = it } }
            tm.appContext = app
            return tm
        }
    }
}
