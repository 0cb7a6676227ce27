/*
 * Lists the places the wallpaper can go, each with a stable id, a label and a member flag.
 */
package com.garsavex.huangli.wallpaper

/**
 * 用户选择的壁纸去向。免费版只能 [LOCK_ONLY]；其他「同时改桌面」选项是会员功能。
 */
enum class ApplyTarget(val id: String, val label: String, val requiresPro: Boolean = false) {
    LOCK_ONLY(id = "lock_only", label = "仅设为锁屏壁纸（推荐 · 不改动原桌面）", requiresPro = false),
    LOCK_AND_PURE_HOME(id = "lock_pure_home", label = "锁屏黄历 + 桌面同款无字纯画（尊享）", requiresPro = true),
    LOCK_AND_HOME_TEXT(id = "lock_home_text", label = "锁屏 + 桌面都显示黄历（尊享）", requiresPro = true);

    companion object {
        /**
         * A null or unknown id falls back to the free LOCK_ONLY target.
         */
        fun fromId(id: String?): ApplyTarget =
            values().firstOrNull { it.id == id } ?: LOCK_ONLY
    }
}
