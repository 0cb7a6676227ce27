/*
 * Lists the two random-rotation scopes with stored ids and labels. fromId maps null or unknown ids
 * to CURRENT_SEASON.
 */
package com.garsavex.huangli.wallpaper

/**
 * 随机模式 · 范围设置
 *   CURRENT_SEASON = 4 款（仅当前季内 · 默认）
 *   ALL_SEASONS    = 8 款（两季全库）
 */
enum class RandomScope(val id: String, val label: String) {
    CURRENT_SEASON("season", "随机范围：仅当前季内轮换（4 选 1）"),
    ALL_SEASONS("all", "随机范围：两季全库随机（8 选 1）");

    companion object {
        fun fromId(id: String?): RandomScope = entries.find { it.id == id } ?: CURRENT_SEASON
    }
}
