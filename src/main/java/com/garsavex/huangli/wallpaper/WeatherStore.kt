/*
 * Holds the weather settings and a process-wide, in-memory cache of the latest reading, which each
 * update replaces whole.
 */
package com.garsavex.huangli.wallpaper

import android.content.Context

/**
 * 天气数据存储。将天气结果缓存在内存中。
 *
 * 配置：将 QWEATHER_KEY 填入和风天气 API Key 即可启用天气请求。
 */
object WeatherStore {

    /** 和风天气 Key，为空时不请求天气 */
    const val QWEATHER_KEY: String = ""

    /** 和风天气位置 lon,lat（默认北京） */
    const val QWEATHER_LOCATION: String = "116.41,39.90"

    data class Now(val text: String, val tempC: Int, val fetchedAt: Long)

    /**
     * Volatile, so a reading written on one thread is seen by readers on other threads.
     */
    @Volatile private var cached: Now? = null

    fun cached(ctx: Context): Now? = cached

    fun update(text: String, tempC: Int) {
        cached = Now(text, tempC, System.currentTimeMillis())
    }

    fun lastFetchAt(): Long? = cached?.fetchedAt
}
