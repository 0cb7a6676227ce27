/*
 * Loads almanac tables from three JSON assets once and answers per-day queries from them. create
 * splits each month module into a yi/ji map and a shensha map, both keyed by day ganzhi, and also
 * builds the shichen map and the position tables. forDate converts a solar date to lunar, uses the
 * month branch index and the day ganzhi string as keys into those maps, and overrides yi/ji on
 * four kinds of special day. It then assembles everything into one DailyAlmanac. The branch
 * helpers all count positions in the fixed 子…亥 order.
 */
package com.garsavex.huangli.wallpaper

import android.content.Context
import com.nlf.calendar.Lunar
import com.nlf.calendar.LunarYear
import com.nlf.calendar.Solar
import java.io.InputStreamReader
import org.json.JSONArray
import org.json.JSONObject

/**
 * 黄历数据仓库。
 *
 * 资源：
 *   sst-almanac-all.json        12 月模块宜忌+吉神凶煞
 *   sst-shichen.json            日十二时辰吉凶
 *   position-tables.json        喜神/阳贵/阴贵/福/财/胎神查表
 */
class AlmanacRepo private constructor(
    private val yiJiByMonthZhi: List<Map<String, JSONObject>>,
    private val shenShaByMonthZhi: List<Map<String, JSONObject>>,
    private val shiChen: Map<String, JSONObject>,
    private val position: PositionTables,
) {

    companion object {
        private const val DIR = "almanac"
        /**
         * A module's place in this list decides which month it serves: forDate indexes the built
         * lists by month branch, so index 0 is read for 子 and index 11 for 亥.
         */
        private val MODULE_IDS = listOf(
            "649d", "0fd9", "7f38", "abea", "d570", "0502",
            "8a7e", "c46a", "cdda", "ed8b", "b5f68", "f98c",
        )

        fun create(context: Context): AlmanacRepo {
            val yiJiByMonth = ArrayList<Map<String, JSONObject>>()
            val shenShaByMonth = ArrayList<Map<String, JSONObject>>()
            // getJSONObject throws JSONException for a module id absent from the asset, so one
            // missing module aborts create.
            val all = JSONObject(readAsset(context, "$DIR/sst-almanac-all.json"))
            for (id in MODULE_IDS) {
                val m = all.getJSONObject(id)
                val yi = LinkedHashMap<String, JSONObject>()
                val shen = LinkedHashMap<String, JSONObject>()
                val keys = m.keys()
                while (keys.hasNext()) {
                    val gz = keys.next()
                    val v = m.getJSONObject(gz)
                    // org.json's put removes the key when the value is null, so a day lacking a yi
                    // or ji array keeps no key at all, and forDate's getJSONArray on it then
                    // throws.
                    yi[gz] = JSONObject().put("yi", v.optJSONArray("yi")).put("ji", v.optJSONArray("ji"))
                    // The Chinese source keys are renamed here; forDate reads tianshen, heihuang
                    // and jianchu under these names.
                    shen[gz] = JSONObject()
                        .put("jishen", v.optJSONArray("吉神"))
                        .put("xiongshen", v.optJSONArray("凶神"))
                        .put("tianshen", v.optJSONArray("tianshen"))
                        .put("heihuang", v.optJSONArray("heihuang"))
                        .put("jianchu", v.optJSONArray("jianchu"))
                }
                // Adding once per id keeps both lists aligned at twelve entries in module order.
                yiJiByMonth.add(yi); shenShaByMonth.add(shen)
            }
            val shiObj = JSONObject(readAsset(context, "$DIR/sst-shichen.json"))
            val shichen = LinkedHashMap<String, JSONObject>()
            val keys = shiObj.keys()
            while (keys.hasNext()) {
                val gz = keys.next()
                // Shichen entries are keyed by day ganzhi alone, independent of the month.
                shichen[gz] = shiObj.getJSONObject(gz)
            }
            // forDate reads these arrays with 1-based indexes, so element 0 is never looked up
            // there.
            val pos = JSONObject(readAsset(context, "$DIR/position-tables.json"))
            val position = PositionTables(
                xi = pos.getJSONArray("POSITION_XI"),
                yangGui = pos.getJSONArray("POSITION_YANG_GUI"),
                yinGui = pos.getJSONArray("POSITION_YIN_GUI"),
                fu = pos.getJSONArray("POSITION_FU"),
                fu2 = pos.getJSONArray("POSITION_FU_2"),
                cai = pos.getJSONArray("POSITION_CAI"),
                taiSuiYear = pos.getJSONArray("POSITION_TAI_SUI_YEAR"),
                taiMonth = pos.getJSONArray("POSITION_TAI_MONTH"),
                taiDay = pos.getJSONArray("POSITION_TAI_DAY"),
            )
            return AlmanacRepo(yiJiByMonth, shenShaByMonth, shichen, position)
        }

        /** 单测注入用。 */
        fun createForTest(
            yiJi: List<Map<String, JSONObject>>,
            shenSha: List<Map<String, JSONObject>>,
            shiChen: Map<String, JSONObject>,
            position: PositionTables,
        ): AlmanacRepo = AlmanacRepo(yiJi, shenSha, shiChen, position)

        fun moduleIds(): List<String> = MODULE_IDS

        // 以 UTF-8 读取 assets 下的文本文件
        private fun readAsset(context: Context, path: String): String =
            InputStreamReader(context.assets.open(path), Charsets.UTF_8).buffered().use { it.readText() }
    }

    /**
     * 主查询：给定阳历日期返回宜忌等。
     */
    fun forDate(solar: Solar): DailyAlmanac {
        val lunar = solar.lunar
        val gzDay = lunar.dayInGanZhi
        // Position in the cycle built by jiaZi, e.g. 甲子 is 0 and 甲戌 is 10.
        val gzIndex60 = jiaZiIndex(gzDay)            // 0..59
        // Picks which of the twelve module maps is read; the casts below throw when that map lacks
        // this ganzhi, so each module must cover all sixty.
        val monthZhiIdx = lunarMonthZhiIndex(lunar)  // 0..11

        // 宜忌（按月支 + 日柱）
        val yiJi = yiJiByMonthZhi[monthZhiIdx][gzDay] as JSONObject
        // getJSONArray throws when create dropped the key because the source array was absent.
        var yiList = strList(yiJi.getJSONArray("yi"))
        var jiList = strList(yiJi.getJSONArray("ji"))
        // 特殊日处理（若当天是四离/四绝/岁破/月破日）
        var dayTip: String? = null
        // The checks stop at the first match, so a day that is both 四离 and 岁破 gets only the 四离
        // note; any match clears yi and reduces ji to 大事勿用.
        if (isSiLi(lunar)) {
            yiList = emptyList(); jiList = listOf("大事勿用"); dayTip = "是日四离，大事勿用"
        } else if (isSiJue(lunar)) {
            yiList = emptyList(); jiList = listOf("大事勿用"); dayTip = "是日四绝，大事勿用"
        } else if (isSuiPo(lunar)) {
            yiList = emptyList(); jiList = listOf("大事勿用"); dayTip = "是日岁破，大事勿用"
        } else if (isYuePo(lunar)) {
            yiList = emptyList(); jiList = listOf("大事勿用"); dayTip = "是日月破，大事勿用"
        }

        // 神煞（按月支 + 日柱）
        val shenSha = shenShaByMonthZhi[monthZhiIdx][gzDay] as JSONObject
        // Each field keeps only the first non-empty string of its array, or "" when there is none.
        val tianshenStr = strListFirst(shenSha.optJSONArray("tianshen")) ?: ""
        val heihuangStr = strListFirst(shenSha.optJSONArray("heihuang")) ?: ""
        val jianchuStr = strListFirst(shenSha.optJSONArray("jianchu")) ?: ""

        // 按日干序号（从 1 起）查方位表
        val dayGanNumber = lunar.dayGanIndex + 1
        // dayGanIndex is 0 for 甲, so 甲 reads element 1; optString gives "" past the array end.
        val xi = position.xi.optString(dayGanNumber)
        val yangGui = position.yangGui.optString(dayGanNumber)
        val cai = position.cai.optString(dayGanNumber)

        // 时辰吉凶
        val hours = ArrayList<LuckyHour>()
        // A day without a shichen entry yields an empty hour list, which also feeds the tag rules
        // below.
        val shi = shiChen[gzDay]
        if (shi != null) {
            // Fixed order, so luckyHours runs from 子 to 亥 with absent hours skipped.
            for (zhi in listOf("子","丑","寅","卯","辰","巳","午","未","申","酉","戌","亥")) {
                val h = shi.optJSONObject(zhi) ?: continue
                // The text may be stored as a plain string or as an array; a non-empty string
                // wins, otherwise the array's first element is used.
                val jixiong = h.optString("jixiong", "").let {
                    if (it.isEmpty()) h.optJSONArray("jixiong")?.optString(0) ?: "" else it
                }
                val hourName = h.optJSONArray("shichen")?.optString(0) ?: ""
                // An hour is marked unlucky when its text contains 凶 anywhere, e.g. "凶" or "大凶".
                hours.add(
                    LuckyHour(
                        zhi = zhi, shiGanZhi = hourName,
                        xiong = jixiong.contains("凶"),
                        jixiongText = jixiong,
                        chongText = h.optJSONArray("chong")?.optString(0) ?: "",
                        shaText = h.optJSONArray("sha")?.optString(0) ?: "",
                        yi = strList(h.optJSONArray("yi")),
                        ji = strList(h.optJSONArray("ji")),
                    )
                )
            }
        }

        // 八字（4 个干支）
        val baziList = listOf(
            lunar.yearInGanZhiExact,
            lunar.monthInGanZhiExact,
            lunar.dayInGanZhiExact,
            lunar.timeInGanZhi,
        )
        // An empty jieQi string means the date is not a solar term day and becomes null.
        val jieqi = lunar.jieQi.takeIf { it.isNotEmpty() }
        // CHONG_ANIMAL is ANIMAL_OF_ZHI shifted by six, so a 子 day gives 鼠日冲马.
        val chongAnimal = CHONG_ANIMAL[zhiIndex(gzDay)]

        // solarYmd zero-pads month 3 day 5 to 03 and 05; WEEK_EN is read with Sunday as 0; jiTags
        // collapse to 大事勿用 whenever a special-day tip is set, while yiTags still come from the
        // hours; taiShen uses the 1-based cycle position.
        return DailyAlmanac(
            lunarYearInGanZhi = lunar.yearInGanZhi,
            lunarMonthInChinese = lunar.monthInChinese + monthSizeSuffix(solar),
            animalYear = lunar.yearShengXiao,
            lunarDayInChinese = lunar.dayInChinese,
            jieQi = jieqi,
            solarYmd = "${solar.year}-${solar.month.toString().padStart(2,'0')}-${solar.day.toString().padStart(2,'0')}",
            weekZh = "星期" + solar.weekInChinese,
            weekEn = WEEK_EN[solar.week],
            yi = yiList,
            ji = jiList,
            dayForbiddenNote = dayTip,
            yiTags = FortuneRules.modernYiTags(hours),
            jiTags = if (dayTip != null) listOf("大事勿用") else FortuneRules.modernJiTags(hours),
            xiShenWei = xi,
            yangGuiWei = yangGui,
            caiShenWei = cai,
            jianChu = jianchuStr,
            huangDao = heihuangStr,
            tianShen = tianshenStr,
            luckyHours = hours,
            baZi = baziList,
            chong = "${ANIMAL_OF_ZHI[zhiIndex(gzDay)]}日冲$chongAnimal",
            taiShen = position.taiDay.optString(gzIndex60 + 1),
            dayGanZhi = gzDay,
        )
    }

    // ── helpers ──
    private val jiaZi: List<String> = run {
        // Stem and branch advance together mod 10 and mod 12; since 60 is their least common
        // multiple, all sixty pairs are distinct, from 甲子 to 癸亥.
        val tg = "甲乙丙丁戊己庚辛壬癸".toCharArray()
        val dz = "子丑寅卯辰巳午未申酉戌亥".toCharArray()
        val list = ArrayList<String>(60)
        var ti = 0; var di = 0
        for (i in 0 until 60) {
            list.add("${tg[ti]}${dz[di]}")
            ti = (ti + 1) % 10; di = (di + 1) % 12
        }
        list
    }
    private val WEEK_EN = Tables.WEEK_EN
    private val ANIMAL_OF_ZHI = Tables.ANIMAL_OF_ZHI
    private val CHONG_ANIMAL = Tables.CHONG_ANIMAL

    private fun jiaZiIndex(gz: String): Int = jiaZi.indexOf(gz)
    /**
     * Reads the branch from the last character of a ganzhi; a non-branch gives -1.
     */
    private fun zhiIndex(gz: String): Int = "子丑寅卯辰巳午未申酉戌亥".indexOf(gz.last())
    private fun lunarMonthZhiIndex(lunar: Lunar): Int = zhiIndexOfName(lunar.monthZhi)
    /**
     * Uses the first character, since monthZhi holds a bare branch name.
     */
    private fun zhiIndexOfName(z: String): Int = "子丑寅卯辰巳午未申酉戌亥".indexOf(z.first())

    /**
     * True when a solstice or equinox falls on the next day, requiring equal year and month and a
     * day of month exactly one greater, e.g. a term on the 21st marks the 20th.
     */
    private fun isSiLi(lunar: Lunar): Boolean {
        val s = solarOf(lunar)
        val tableMap = lunar.jieQiTable
        return listOf("冬至","夏至","春分","秋分").any { n ->
            val t = tableMap[n] ?: return@any false
            t.year == s.year && t.month == s.month && t.day - s.day == 1
        }
    }
    /**
     * Same next-day test as isSiLi, for the four 立 terms.
     */
    private fun isSiJue(lunar: Lunar): Boolean {
        val s = solarOf(lunar)
        val tableMap = lunar.jieQiTable
        return listOf("立春","立夏","立秋","立冬").any { n ->
            val t = tableMap[n] ?: return@any false
            t.year == s.year && t.month == s.month && t.day - s.day == 1
        }
    }
    /**
     * True when the day branch sits six places from the year branch; adding 12 keeps the
     * difference non-negative, e.g. year 午 (6) and day 子 (0) give (0-6+12)%12 = 6.
     */
    private fun isSuiPo(lunar: Lunar): Boolean {
        val dayZhiIdx = zhiIndex(lunar.dayInGanZhi)
        val yearZhi = lunar.yearZhi
        return (dayZhiIdx - zhiIndexOfName(yearZhi) + 12) % 12 == 6
    }
    /**
     * Same opposition test against the month branch, e.g. month 寅 (2) and day 申 (8) give 6.
     */
    private fun isYuePo(lunar: Lunar): Boolean {
        val monthZhi = lunarMonthZhiName(lunar)
        val dayZhiIdx = zhiIndex(lunar.dayInGanZhi)
        return (dayZhiIdx - zhiIndexOfName(monthZhi) + 12) % 12 == 6
    }
    private fun lunarMonthZhiName(lunar: Lunar): String = lunar.monthZhi
    private fun solarOf(lunar: Lunar): Solar = lunar.solar

    private fun monthSizeSuffix(s: Solar): String {
        val lunar = s.lunar
        // Leap months have a negative month number, which the year lookup takes as is, so a leap
        // month gets its own size rather than that of the ordinary month of the same number.
        val y = LunarYear.fromYear(lunar.year)
        val lm = y.getMonth(lunar.month) ?: return ""
        // A 30-day month is 大 and any other length 小; with no such month in the year the suffix is
        // empty.
        return if (lm.dayCount == 30) "大" else "小"
    }

    /**
     * Null gives an empty list and empty strings are dropped, so strListFirst never returns an
     * empty string.
     */
    private fun strList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val l = ArrayList<String>()
        for (i in 0 until arr.length()) {
            val s = arr.optString(i)
            if (s.isNotEmpty()) l.add(s)
        }
        return l
    }
    private fun strListFirst(arr: JSONArray?): String? = strList(arr).firstOrNull()

    /**
     * Both animal lists are indexed by branch position in 子…亥 order.
     */
    object Tables {
        val ANIMAL_OF_ZHI = listOf("鼠","牛","虎","兔","龙","蛇","马","羊","猴","鸡","狗","猪")
        val CHONG_ANIMAL = listOf("马","羊","猴","鸡","狗","猪","鼠","牛","虎","兔","龙","蛇")
        val WEEK_EN = arrayOf("SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY")
    }
}
