/*
 * Groups the wallpaper themes into two seasons; each theme names its season, and themes() collects
 * a season's themes by filtering WallpaperTheme.entries in declaration order.
 */
package com.garsavex.huangli.wallpaper

enum class WallpaperSeason(
    val id: String,
    val title: String,
    val shortName: String,
    val subtitle: String,
) {
    XUANMO(
        id = "xuanmo",
        title = "第一季 · 玄墨风",
        shortName = "玄墨风",
        subtitle = "暗夜非遗器物 · 4款",
    ),
    GUYUN(
        id = "guyun",
        title = "第二季 · 古韵风",
        shortName = "古韵风",
        subtitle = "明亮宋画瑞彩 · 4款",
    );

    fun themes(): List<WallpaperTheme> =
        WallpaperTheme.entries.filter { it.season == this }

    companion object {
        /**
         * Null or unknown ids fall back to GUYUN.
         */
        fun fromId(id: String?): WallpaperSeason =
            entries.firstOrNull { it.id == id } ?: GUYUN
    }
}
