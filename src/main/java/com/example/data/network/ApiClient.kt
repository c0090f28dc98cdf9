package com.example.data.network

import android.content.Context
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * Holds one ApiService per process. baseUrl is read only when Retrofit is built, so a new value
 * takes effect only after reset() and the next getService().
 */
object ApiClient {
    // Server URL used when the Retrofit instance is built.
    @Volatile
    var baseUrl: String = "https://backend.sample-host.example/"

    private var retrofit: Retrofit? = null
    private var apiService: ApiService? = null

    fun getService(context: Context): ApiService {
        // The unlocked read skips the lock once built. The second read inside the lock stops two
        // threads from both building.
        return apiService ?: synchronized(this) {
            apiService ?: buildRetrofit(context).create(ApiService::class.java).also {
                apiService = it
            }
        }
    }

    private fun buildRetrofit(context: Context): Retrofit {
        val tokenManager = TokenManager.getInstance(context)
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }
        // Logging is added after AuthInterceptor, so it logs the request as that interceptor
        // passes it on. HEADERS level logs no bodies, which carry passwords, refresh tokens and AI
        // keys, and the Authorization value is masked.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(tokenManager))
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val r = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            // Scalars first, so a String multipart part (the walkie upload's agencyId) goes as plain
            // text and not as a quoted JSON string.
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
        retrofit = r
        return r
    }

    fun reset() {
        retrofit = null
        apiService = null
    }
}
