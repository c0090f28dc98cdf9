package com.example.data.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Sends the stored access token as a Bearer header. On a 401 (except for login and refresh
 * themselves) it renews the access token once through api/auth/refresh, with a plain client so
 * this interceptor is not re-entered, and retries the request with the new token.
 */
class AuthInterceptor(private val tokenManager: TokenManager) : Interceptor {

    private val refreshClient by lazy { OkHttpClient() }
    private val moshi = Moshi.Builder().build()
    private val refreshRequestAdapter = moshi.adapter(RefreshTokenRequest::class.java)
    private val refreshResponseAdapter = moshi.adapter<ApiResponse<RefreshResponseData>>(
        Types.newParameterizedType(ApiResponse::class.java, RefreshResponseData::class.java)
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val response = chain.proceed(original.withToken(tokenManager.getAccessToken()))
        val path = original.url.encodedPath
        if (response.code != 401 || path.endsWith(REFRESH_PATH) || path.endsWith("api/auth/login")) {
            return response
        }
        val refreshToken = tokenManager.getRefreshToken() ?: return response
        val newToken = renew(original.url, refreshToken) ?: return response
        tokenManager.saveAccessToken(newToken)
        response.close()
        return chain.proceed(original.withToken(newToken))
    }

    private fun Request.withToken(token: String?): Request =
        if (token.isNullOrBlank()) this else newBuilder().header("Authorization", "Bearer $token").build()

    /** Returns the new access token, or null when the server refuses or cannot be reached. */
    private fun renew(url: HttpUrl, refreshToken: String): String? = try {
        // Same base as the failed request: its path up to "api/".
        val refreshUrl = url.newBuilder()
            .encodedPath(url.encodedPath.substringBefore("api/") + REFRESH_PATH)
            .query(null)
            .build()
        val body = refreshRequestAdapter.toJson(RefreshTokenRequest(refreshToken))
            .toRequestBody("application/json; charset=utf-8".toMediaType())
        refreshClient.newCall(Request.Builder().url(refreshUrl).post(body).build()).execute().use { res ->
            if (!res.isSuccessful) null
            else res.body?.string()?.let { refreshResponseAdapter.fromJson(it) }?.data?.accessToken
        }
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val REFRESH_PATH = "api/auth/refresh"
    }
}
