/*
 * Checks that AlmanacRepo.forDate agrees with the calendar library's own Lunar values on an
 * ordinary date. It also checks that forbidden days give an empty yi list, 大事勿用 as the only ji and
 * jiTags, and the matching note.
 */
package com.garsavex.huangli.wallpaper

import com.nlf.calendar.Solar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlmanacRepoTest {
    /**
     * One repo is built per test instance from the Robolectric application.
     */
    private val repo = AlmanacRepo.create(RuntimeEnvironment.getApplication())

    @Test
    fun plainDayGivesTheCalendarsOwnAlmanac() {
        val solar = Solar.fromYmd(2026, 12, 17)
        val lunar = solar.lunar
        val day = repo.forDate(solar)
        assertEquals(lunar.dayYi, day.yi)
        assertEquals(lunar.dayJi, day.ji)
        assertEquals(null, day.dayForbiddenNote)
        assertEquals("子丑寅卯辰巳午未申酉戌亥".map { it.toString() }, day.luckyHours.map { it.zhi })
        // Index 1 is 丑 in both lists, because lunar.times starts with the early 子 hour, just as
        // luckyHours starts with 子.
        assertEquals(lunar.times[1].ganZhi, day.luckyHours[1].shiGanZhi)
        // xiong is true exactly when the hour's tianShenLuck is 凶.
        assertEquals(lunar.times[1].tianShenLuck == "凶", day.luckyHours[1].xiong)
        assertEquals(
            listOf(lunar.yearInGanZhiExact, lunar.monthInGanZhiExact, lunar.dayInGanZhiExact, lunar.timeInGanZhi),
            day.baZi,
        )
        assertEquals("牛日冲羊", day.chong)
        assertEquals(lunar.dayTianShen, day.tianShen)
        assertEquals(lunar.zhiXing, day.jianChu)
        assertEquals(lunar.dayPositionXi, day.xiShenWei)
        assertEquals(lunar.dayPositionCai, day.caiShenWei)
        assertEquals("乙丑", day.dayGanZhi)
    }

    @Test
    fun forbiddenDaysHaveNoYiAndTheFirstMatchingNote() {
        // The last date is both 岁破 and 月破 and expects the 岁破 note, so the rules are checked in a
        // fixed order and the first match is kept.
        mapOf(
            Solar.fromYmd(2026, 3, 19) to "是日四离，大事勿用", // the day before 春分
            Solar.fromYmd(2026, 12, 16) to "是日岁破，大事勿用", // 子 day in a 午 year
            Solar.fromYmd(2026, 12, 22) to "是日月破，大事勿用", // 午 day in a 子 month
            Solar.fromYmd(2026, 6, 19) to "是日岁破，大事勿用", // both 岁破 and 月破: 岁破 comes first
        ).forEach { (solar, note) ->
            val day = repo.forDate(solar)
            // The yyyy-MM-dd date is passed as the assertion message, so a failure names the day
            // that failed.
            assertEquals(solar.toYmd(), note, day.dayForbiddenNote)
            assertEquals(emptyList<String>(), day.yi)
            assertEquals(listOf("大事勿用"), day.ji)
            assertEquals(listOf("大事勿用"), day.jiTags)
        }
    }
}
