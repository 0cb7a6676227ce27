/*
 * Plain JUnit checks of rule code that needs no Android: the daily theme choice in WallpaperPrefs,
 * FortuneRules' na yin, colours, numbers, zodiacs, directions, hour windows and modern tags, and
 * DreamBook's per-date pick. day() and hour() build DailyAlmanac and LuckyHour values in which
 * only the fields a rule reads matter. A seeded Random keeps the rotation checks repeatable from
 * run to run.
 */
package com.garsavex.huangli.wallpaper

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * Defaults to day 甲子 in year 丙午, with xiShenWei 坎 and caiShenWei 坤; the other strings are left
     * blank or fixed.
     */
    private fun day(
        dayGanZhi: String = "甲子",
        year: String = "丙午",
        hours: List<LuckyHour> = emptyList(),
        yi: List<String> = emptyList(),
        ji: List<String> = emptyList(),
    ) = DailyAlmanac(
        year, "冬月", "马", "初八", null, "2026-12-16", "星期三", "WEDNESDAY", yi, ji, null,
        xiShenWei = "坎", yangGuiWei = "", caiShenWei = "坤", jianChu = "建", huangDao = "黄道",
        tianShen = "", luckyHours = hours, baZi = emptyList(), chong = "", taiShen = "", dayGanZhi = dayGanZhi,
    )

    private fun hour(zhi: String, xiong: Boolean, yi: List<String> = emptyList(), ji: List<String> = emptyList()) =
        LuckyHour(zhi, "", xiong, "", "", "", yi, ji)

    @Test
    fun dailyThemeRotatesOnlyWithAutoRotateAndProWithinTheScope() {
        val current = WallpaperTheme.PEARL
        assertSame(current, WallpaperPrefs.resolveDailyTheme(current, autoRotate = false, isPro = true))
        assertSame(current, WallpaperPrefs.resolveDailyTheme(current, autoRotate = true, isPro = false))
        // Seed 7 makes the 50 and 200 draws below the same on every run.
        val random = Random(7)
        repeat(50) {
            // With CURRENT_SEASON, no draw may return the current theme, and every draw must stay
            // in PEARL's season, XUANMO.
            val season = WallpaperPrefs.resolveDailyTheme(current, true, RandomScope.CURRENT_SEASON, true, random)
            assertNotEquals(current, season)
            assertEquals(WallpaperSeason.XUANMO, season.season)
        }
        // Over 200 draws across all seasons, every theme except the current one must appear, and
        // the current one never.
        val all = (1..200).map { WallpaperPrefs.nextRandomTheme(current, RandomScope.ALL_SEASONS, random) }.toSet()
        assertEquals(WallpaperTheme.entries.toSet() - current, all)
    }

    @Test
    fun naYinColoursNumbersAndZodiacs() {
        assertEquals("金", FortuneRules.naYinOf("甲子"))
        assertEquals("火", FortuneRules.naYinOf("丙寅"))
        assertEquals("水", FortuneRules.naYinOf("癸亥"))
        // Reversed characters are not a valid pair and give an empty string.
        assertEquals("", FortuneRules.naYinOf("子甲"))
        val a = day("甲子")
        assertEquals("白、金银" to "红、紫", FortuneRules.colors2(a)) // 火 overcomes 金
        assertEquals("4、9" to "2、7", FortuneRules.numbers2(a))
        assertEquals(listOf("牛", "羊"), FortuneRules.nobleZodiacs(a))
        assertEquals(listOf("马", "羊"), FortuneRules.villainZodiacs(a)) // 冲 午, 害 未
    }

    @Test
    fun directions() {
        assertEquals("南", FortuneRules.chongDir(day("甲子")))
        assertEquals("西北", FortuneRules.chongDir(day("丁巳")))
        assertEquals("东", FortuneRules.peachDir(day(year = "丙午"))) // 寅午戌 → 卯
        assertEquals("南", FortuneRules.peachDir(day(year = "乙酉"))) // 巳酉丑 → 午
        assertEquals("北", FortuneRules.guaDir("坎"))
        assertEquals("西南", FortuneRules.guaDir("坤"))
        // A plain direction passes through guaDir unchanged.
        assertEquals("北", FortuneRules.guaDir("北"))
        assertEquals("南", FortuneRules.oppositeDir("正北"))
        assertEquals("坤", FortuneRules.oppositeDir("艮")) // 东北 ↔ 西南
        val cats = FortuneRules.categories(day("甲子"))
        // guaDir turns the defaults 坎 and 坤 into 北 and 西南, and both appear here; every bad
        // direction is 南, the chongDir of 甲子.
        assertEquals(listOf("西南", "东", "北", "北"), cats.map { it.goodDir })
        assertTrue(cats.all { it.badDir == "南" })
    }

    @Test
    fun hourWindowsFallBackToLuckyAndUnluckyHours() {
        val hours = listOf(hour("子", false, yi = listOf("出行")), hour("丑", true, ji = listOf("嫁娶")), hour("寅", false))
        // Queried terms are found in the hours' own lists: 子 has 出行 as yi and 丑 has 嫁娶 as ji, so
        // only those hours are returned.
        assertEquals(listOf("23-01") to listOf("01-03"), FortuneRules.windowsRanges(hours, listOf("出行", "嫁娶")))
        // 安葬 is in no hour's lists, so the result falls back to all non-xiong hours against all
        // xiong hours, labelled with their branch.
        assertEquals(listOf("子 23-01", "寅 03-05") to listOf("丑 01-03"), FortuneRules.windowsFor(hours, listOf("安葬")))
    }

    @Test
    fun modernTagsAreCappedAtFive() {
        val all = FortuneRules.MODERN_YI_TERMS.values.flatten()
        // Every known yi term is supplied, yet only five tags come back.
        assertEquals(listOf("开业", "搬家", "结婚", "订婚", "入宅"), FortuneRules.modernYiTags(listOf(hour("子", false, yi = all))))
        // Per this assertion, the hour's 动土 becomes 装修 and its 词讼 becomes 诉讼.
        assertEquals(listOf("装修", "诉讼"), FortuneRules.modernJiTags(listOf(hour("子", true, ji = listOf("动土", "词讼")))))
    }

    @Test
    fun modernChipsDayJiBeatsYiAndHourJiCountsOnlyWithoutYi() {
        val hours = listOf(hour("子", false, yi = listOf("交易"), ji = listOf("理发", "移徙")))
        val (good, bad) = FortuneRules.modernChips(day(yi = listOf("移徙"), ji = listOf("立券")), hours)
        assertEquals(listOf("搬家", "抢票"), good) // 签约's 交易 loses to the day's 忌 立券
        // 理发 has no yi anywhere and counts as bad, while the hour's ji 移徙 does not, because the
        // day lists 移徙 as yi.
        assertEquals(listOf("签约", "理发"), bad)
    }

    @Test
    fun dreamOfTheDayIsStableAndInRange() {
        assertEquals(DreamBook.forDate("2026-12-16"), DreamBook.forDate("2026-12-16"))
        // Pins that this string's hashCode is Int.MIN_VALUE, the one Int whose negation overflows;
        // the next line only requires that forDate does not throw.
        assertEquals(Int.MIN_VALUE, "polygenelubricants".hashCode())
        DreamBook.forDate("polygenelubricants")
        // 500 different keys must give more than 100 distinct results.
        assertTrue((1..500).map { DreamBook.forDate("2026-01-$it") }.toSet().size > 100)
    }
}
