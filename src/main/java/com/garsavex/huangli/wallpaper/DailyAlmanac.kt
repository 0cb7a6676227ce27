package com.garsavex.huangli.wallpaper

/**
 * 一天的农历信息 + 黄历摘要。
 */
data class DailyAlmanac(
    val lunarYearInGanZhi: String,   // 例如：丙午
    val lunarMonthInChinese: String, // 例如：腊月
    val animalYear: String,          // 例如：马
    val lunarDayInChinese: String,   // 例如：初八
    val jieQi: String?,              // 例如：立春（若无则空）
    val solarYmd: String,            // 2026-02-14
    val weekZh: String,              // 周六
    val weekEn: String,              // SAT
    val yi: List<String>,
    val ji: List<String>,
    val dayForbiddenNote: String?,
    val yiTags: List<String> = emptyList(),
    val jiTags: List<String> = emptyList(),
    val xiShenWei: String,
    val yangGuiWei: String,
    val caiShenWei: String,
    val jianChu: String,
    val huangDao: String,
    val tianShen: String,
    val luckyHours: List<LuckyHour>,
    val baZi: List<String>,
    val chong: String,
    val taiShen: String,
    val dayGanZhi: String
)
