/*
 * Performs a blocking GET for the current weather using the settings in WeatherStore, and returns
 * the condition text and temperature, or null on any failure.
 */
package com.garsavex.huangli.wallpaper

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * 和风天气 v7 当前天气客户端。
 *
 * QWEATHER_KEY 为空时 fetchNow 返回 null。
 */
object WeatherClient {
    data class Result(val text: String, val tempC: Int)

    fun fetchNow(): Result? {
        if (WeatherStore.QWEATHER_KEY.isBlank()) return null
        return try {
            val url = "https://devapi.qweather.com/v7/weather/now" +
                    "?location=${URLEncoder.encode(WeatherStore.QWEATHER_LOCATION, "UTF-8")}" +
                    "&key=${WeatherStore.QWEATHER_KEY}&lang=zh"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            val body = try {
                // For HTTP error statuses, reading the stream throws, and the outer catch turns
                // that into null; disconnect runs in every case.
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val obj = JSONObject(body)
            // The API reports success in its JSON "code" field, so any value other than "200"
            // yields null.
            if (obj.optString("code") != "200") return null
            val now = obj.getJSONObject("now")
            val text = now.optString("text")
            // A missing or non-integer temp, such as "21.5", becomes 0.
            val temp = now.optString("temp").toIntOrNull() ?: 0
            Result(text, temp)
        } catch (e: Exception) {
            null
        }
    }
}
