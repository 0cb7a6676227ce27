package com.garsavex.huangli.wallpaper

/**
 * 一个时辰的吉凶
 *
 * @property zhi 时辰地支显示（"早子"/"夜子"/"丑"...）
 * @property shiGanZhi 该时辰的干支（"戊子"）
 * @property xiong true=凶时，false=吉时
 * @property jixiongText 吉凶文字，例："吉时" / "凶时"
 * @property chongText 冲煞文字，例："冲虎（甲寅）煞北"
 * @property shaText 煞方位文字
 * @property yi 该时辰宜
 * @property ji 该时辰忌
 */
data class LuckyHour(
    val zhi: String,
    val shiGanZhi: String,
    val xiong: Boolean,
    val jixiongText: String,
    val chongText: String,
    val shaText: String,
    val yi: List<String> = emptyList(),
    val ji: List<String> = emptyList(),
)
