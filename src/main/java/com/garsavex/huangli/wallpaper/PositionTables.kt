package com.garsavex.huangli.wallpaper

import org.json.JSONArray

/**
 * 位神方位表集合。
 * 喜神/阳贵/阴贵/福神/福神2/财神/太岁/胎神月/胎神日 9 个方位。
 */
class PositionTables(
    val xi: JSONArray,
    val yangGui: JSONArray,
    val yinGui: JSONArray,
    val fu: JSONArray,
    val fu2: JSONArray,
    val cai: JSONArray,
    val taiSuiYear: JSONArray,
    val taiMonth: JSONArray,
    val taiDay: JSONArray,
)
