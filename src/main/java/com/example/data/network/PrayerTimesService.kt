/*
 * Fetches the current day's prayer times from the Aladhan timings endpoint over OkHttp and maps
 * them into PrayerTimesData. The one public suspend function runs the blocking call on the IO
 * dispatcher. It falls back to fixed Mecca coordinates when no location is given, and it turns any
 * failure into null instead of throwing.
 */
package com.example.data.network

import com.example.data.models.PrayerTimesData
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object PrayerTimesService {

    var BASE_URL = "https://api.aladhan.com/v1/timings" // settable: runs and tests point it at a local stand-in
    private const val MECCA_LAT = 21.4225
    private const val MECCA_LNG = 39.8262

    /**
     * One shared client lets calls reuse its connection pool, and the 15-second connect and read
     * limits bound how long a call can hang.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** Strips the timezone suffix that the Aladhan API appends (e.g. "05:17 (PKT)" → "05:17"). */
    private fun clean(raw: String): String = raw.substringBefore(' ').trim()

    /**
     * Fetches today's prayer timings.
     * If [location] is null the Mecca defaults are used.
     * Returns null when the request or parsing fails.
     */
    suspend fun fetchTodayTimings(
        location: Pair<Double, Double>? = null
    ): PrayerTimesData? = withContext(Dispatchers.IO) {
        try {
            val lat = location?.first ?: MECCA_LAT
            val lng = location?.second ?: MECCA_LNG
            // Dividing by 1000 turns milliseconds into the whole Unix seconds that the path
            // segment carries.
            val epochSeconds = System.currentTimeMillis() / 1000

            val url = "$BASE_URL/$epochSeconds?latitude=$lat&longitude=$lng&method=4"
            val request = Request.Builder().url(url).get().build()

            // use closes the response on every path out of the block, including the early null
            // returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null

                val body = response.body?.string() ?: return@withContext null
                val json = JSONObject(body)
                // getJSONObject and getString throw when a key is missing, and the catch below
                // turns that into a null result.
                val timings = json
                    .getJSONObject("data")
                    .getJSONObject("timings")

                PrayerTimesData(
                    fajr    = clean(timings.getString("Fajr")),
                    sunrise = clean(timings.getString("Sunrise")),
                    dhuhr   = clean(timings.getString("Dhuhr")),
                    asr     = clean(timings.getString("Asr")),
                    maghrib = clean(timings.getString("Maghrib")),
                    isha    = clean(timings.getString("Isha"))
                )
            }
        } catch (e: Throwable) {
            // Catching Throwable covers network, body-reading and JSON errors alike, so callers
            // only ever see null.
            null
        }
    }
}
