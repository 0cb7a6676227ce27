/*
 * Defines each wallpaper theme as an enum entry that carries its season, asset image path and the
 * colour palette drawn over that image. WallpaperSeason.themes() and WallpaperPrefs read these
 * entries, so declaration order sets each season's list order and the pools for random picks.
 * Colours are packed ARGB ints.
 */
package com.garsavex.huangli.wallpaper

/**
 * Eight themes in two seasons:
 * - 第一季 · 玄墨风 (xuanmo): PEARL / GOLD / INCENSE / JADE
 * - 第二季 · 古韵风 (guyun): CELADON_CRANE / SACRED_DEER / GOLDEN_KOI / PLUM_MAGPIES
 */
enum class WallpaperTheme(
    val id: String,
    val season: WallpaperSeason,
    val title: String,
    val subtitle: String,
    val assetFile: String,
    /** Light art uses dark text; dark art uses light text. */
    val isLight: Boolean,
    val bgColor: Int,
    val primaryText: Int,
    val mutedText: Int,
    val accent: Int,
    val accentSoft: Int,
    val goodColor: Int,
    val badColor: Int,
    val hairline: Int,
    val gridLine: Int,
    val freeTrial: Boolean = false,
) {
    // ---------- 第一季 · 玄墨风 ----------
    PEARL(
        id = "pearl",
        season = WallpaperSeason.XUANMO,
        title = "大漆螺钿·玄鹤衔星",
        subtitle = "黑漆撒金 / 螺钿青金",
        assetFile = "themes/theme-1-lacquer-crane.jpg",
        isLight = false,
        bgColor = 0xFF050507.toInt(),
        primaryText = 0xFFFFFFFF.toInt(),
        mutedText = 0xADFFFFFF.toInt(),
        accent = 0xFF9EE6DC.toInt(),
        accentSoft = 0xC79EE6DC.toInt(),
        goodColor = 0xFF9EE6DC.toInt(),
        badColor = 0xFFED8B7C.toInt(),
        hairline = 0x3D9EE6DC,
        gridLine = 0x1FFFFFFF,
        freeTrial = true,
    ),
    /**
     * Literals such as 0xFFE5C174 exceed Int.MAX_VALUE and are Long in Kotlin, so toInt() keeps
     * the same 32 bits as a negative Int. The hairline and gridLine values have a top byte below
     * 0x80 and fit an Int directly. freeTrial is omitted here, so GOLD defaults to false and needs
     * Pro.
     */
    GOLD(
        id = "gold",
        season = WallpaperSeason.XUANMO,
        title = "敦煌藻井·八方聚财",
        subtitle = "锤揲古金 / 青金石",
        assetFile = "themes/theme-2-dunhuang-mandala.jpg",
        isLight = false,
        bgColor = 0xFF050507.toInt(),
        primaryText = 0xFFFFFFFF.toInt(),
        mutedText = 0xADFFFFFF.toInt(),
        accent = 0xFFE5C174.toInt(),
        accentSoft = 0xC7E5C174.toInt(),
        goodColor = 0xFF9BD6B4.toInt(),
        badColor = 0xFFEB8778.toInt(),
        hairline = 0x3DE5C174,
        gridLine = 0x1FFFFFFF,
    ),
    /**
     * In every entry, accentSoft and hairline repeat accent's low 24 bits with a smaller top byte,
     * so a change to accent should update all three together.
     */
    INCENSE(
        id = "incense",
        season = WallpaperSeason.XUANMO,
        title = "沉檀香篆·青烟星图",
        subtitle = "东方禅意 / 烟青淡金",
        assetFile = "themes/theme-3-incense-stars.jpg",
        isLight = false,
        bgColor = 0xFF050507.toInt(),
        primaryText = 0xFFFFFFFF.toInt(),
        mutedText = 0xADFFFFFF.toInt(),
        accent = 0xFFD8C394.toInt(),
        accentSoft = 0xC7D8C394.toInt(),
        goodColor = 0xFF93D6C6.toInt(),
        badColor = 0xFFE6887A.toInt(),
        hairline = 0x3DD8C394,
        gridLine = 0x1FFFFFFF,
    ),
    /**
     * All four XUANMO entries share bgColor, primaryText, mutedText and gridLine. They differ only
     * in the accent-derived colours, goodColor and badColor.
     */
    JADE(
        id = "jade",
        season = WallpaperSeason.XUANMO,
        title = "花丝金玉·双龙乾坤璧",
        subtitle = "非遗金镶玉 / 招财护身",
        assetFile = "themes/theme-4-gold-jade.jpg",
        isLight = false,
        bgColor = 0xFF050507.toInt(),
        primaryText = 0xFFFFFFFF.toInt(),
        mutedText = 0xADFFFFFF.toInt(),
        accent = 0xFFA4E0BD.toInt(),
        accentSoft = 0xC7A4E0BD.toInt(),
        goodColor = 0xFFA4E0BD.toInt(),
        badColor = 0xFFEC8979.toInt(),
        hairline = 0x3DA4E0BD,
        gridLine = 0x1FFFFFFF,
    ),

    // ---------- 第二季 · 古韵风（明亮宋画瑞彩）----------
    CELADON_CRANE(
        id = "celadon_crane",
        season = WallpaperSeason.GUYUN,
        title = "青绿祥云·瑞鹤迎日",
        subtitle = "宋画青绿 / 紫气东来",
        assetFile = "themes/theme-5-celadon-crane.jpg",
        isLight = true,
        bgColor = 0xFFF2F5EE.toInt(),
        primaryText = 0xFF1C2922.toInt(),
        mutedText = 0xFF566B60.toInt(),
        accent = 0xFF1E6650.toInt(),
        accentSoft = 0xCC1E6650.toInt(),
        goodColor = 0xFF1E6650.toInt(),
        badColor = 0xFFB03A2B.toInt(),
        hairline = 0x331E6650,
        gridLine = 0x1A1C2922,
        freeTrial = true,
    ),
    /**
     * In the GUYUN entries, gridLine repeats primaryText's low 24 bits with a small top byte, and
     * each entry has its own bgColor.
     */
    SACRED_DEER(
        id = "sacred_deer",
        season = WallpaperSeason.GUYUN,
        title = "仙山福鹿·晨光纳禄",
        subtitle = "晨雾银杏 / 神鹿纳禄",
        assetFile = "themes/theme-6-sacred-deer.jpg",
        isLight = true,
        bgColor = 0xFFF3E7D1.toInt(),
        primaryText = 0xFF2B2217.toInt(),
        mutedText = 0xFF6E5E4B.toInt(),
        accent = 0xFF966416.toInt(),
        accentSoft = 0xCC966416.toInt(),
        goodColor = 0xFF22634F.toInt(),
        badColor = 0xFFB03A2B.toInt(),
        hairline = 0x38966416,
        gridLine = 0x1A2B2217,
    ),
    /**
     * Within GUYUN, only CELADON_CRANE sets freeTrial, so this entry needs Pro.
     */
    GOLDEN_KOI(
        id = "golden_koi",
        season = WallpaperSeason.GUYUN,
        title = "赤金锦鲤·莲池聚宝",
        subtitle = "暖杏水波 / 好运招财",
        assetFile = "themes/theme-7-golden-koi.jpg",
        isLight = true,
        bgColor = 0xFFF8E8D4.toInt(),
        primaryText = 0xFF2E1B14.toInt(),
        mutedText = 0xFF785648.toInt(),
        accent = 0xFFA84220.toInt(),
        accentSoft = 0xCCA84220.toInt(),
        goodColor = 0xFF22634F.toInt(),
        badColor = 0xFFB83227.toInt(),
        hairline = 0x33A84220,
        gridLine = 0x1A2E1B14,
    ),
    /**
     * A theme added to this list joins its season's themes() list and the random pools without
     * other changes.
     */
    PLUM_MAGPIES(
        id = "plum_magpies",
        season = WallpaperSeason.GUYUN,
        title = "天青红梅·喜上眉梢",
        subtitle = "晴空红梅 / 喜鹊报春",
        assetFile = "themes/theme-8-plum-magpies.jpg",
        isLight = true,
        bgColor = 0xFFD4E6F2.toInt(),
        primaryText = 0xFF172736.toInt(),
        mutedText = 0xFF4F677C.toInt(),
        accent = 0xFF1D5E6B.toInt(),
        accentSoft = 0xCC1D5E6B.toInt(),
        goodColor = 0xFF1D5E6B.toInt(),
        badColor = 0xFFB83227.toInt(),
        hairline = 0x331D5E6B,
        gridLine = 0x1A172736,
    );

    companion object {
        /**
         * Matches the stored id exactly. A null, unknown or renamed id falls back to
         * CELADON_CRANE, which is also the default that WallpaperPrefs.getTheme passes in.
         */
        fun fromId(id: String?): WallpaperTheme =
            entries.firstOrNull { it.id == id } ?: CELADON_CRANE
    }
}
