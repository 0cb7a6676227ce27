package com.garsavex.huangli.wallpaper

object FortuneRules {

    data class Fortune(
        val luckyNumbers: String,   // lucky numbers of the day's 纳音 element
        val luckyColor: String,     // color of the day's 纳音 element
        val avoidColor: String,     // color of the element that OVERCOMES the day's 纳音 element
        val travelGood: String,
        val travelBad: String,
        val wealthGood: String,
        val wealthBad: String
    )

    // Lucky numbers come in PAIRS per element (e.g. Water = "1、6"); the card shows three of them.
    data class CardNumbers(val main: String, val second: String, val third: String)

    // 纳音 uses the 60 Jia-Zi, NOT the daily stem alone.
    private val JIA_ZI = buildJiaZi()

    /**
     * Entries come in pairs, so JIA_ZI indices 2k and 2k+1 always share an element.
     */
    private val NA_YIN = listOf( // aligned with JIA_ZI, value = element
        "金","金","火","火","木","木","土","土","金","金",
        "火","火","水","水","土","土","金","金","木","木",
        "水","水","土","土","火","火","木","木","水","水",
        "金","金","火","火","木","木","土","土","金","金",
        "火","火","水","水","土","土","金","金","木","木",
        "水","水","土","土","火","火","木","木","水","水"
    )

    private fun buildJiaZi(): List<String> {
        val sky = "甲乙丙丁戊己庚辛壬癸"; val earth = "子丑寅卯辰巳午未申酉戌亥"
        val list = ArrayList<String>(60); var i = 0; var j = 0
        /**
         * i cycles mod 10 and j mod 12, and lcm(10, 12) = 60, so all 60 pairs are distinct, e.g.
         * index 10 is i=0, j=10 → 甲戌. NA_YIN depends on this exact index order.
         */
        repeat(60) { list.add("" + sky[i] + earth[j]); i = (i + 1) % 10; j = (j + 1) % 12 }
        return list
    }

    // Element of each heavenly stem, in 甲..癸 order.
    private val GAN_WUXING = listOf("木", "木", "火", "火", "土", "土", "金", "金", "水", "水")

    // Lucky number pair per element.
    private val LUCKY_NUMBERS = mapOf("水" to "1、6", "火" to "2、7", "木" to "3、8", "金" to "4、9", "土" to "5、0")
    private val LUCKY_COLORS = mapOf("水" to "黑、蓝", "火" to "红、紫", "木" to "绿、青", "金" to "白、金银", "土" to "黄、棕")

    // SHENG: key → value means "key produces value".
    private val SHENG = mapOf("木" to "火", "火" to "土", "土" to "金", "金" to "水", "水" to "木")
    // KE: key → value means "key controls value" (key overcomes value).
    private val KE = mapOf("木" to "土", "土" to "水", "水" to "火", "火" to "金", "金" to "木")

    // Opposite of each direction and of each trigram name.
    private val OPPOSITE = mapOf(
        "北" to "南", "南" to "北", "东" to "西", "西" to "东",
        "东北" to "西南", "西南" to "东北", "东南" to "西北", "西北" to "东南",
        "乾" to "巽", "巽" to "乾", "离" to "坎", "坎" to "离",
        "震" to "兑", "兑" to "震", "坤" to "艮", "艮" to "坤"
    )

    /** Opposite direction or trigram of a 喜神方 / 财神方 string, ignoring a leading "正".
     *  Unknown inputs are returned without the prefix. */
    fun oppositeDir(dir: String): String {
        // For example, "正北" becomes "北", which maps to "南". Trigram names pass through OPPOSITE in
        // the same way.
        val key = dir.removePrefix("正")
        return OPPOSITE[key] ?: key
    }

    fun compute(a: DailyAlmanac): Fortune {
        val ny = naYinOf(a.dayGanZhi)
        // KE maps each element to a distinct target, so exactly one key overcomes ny. For example,
        // ny = 火 gives source 水, so avoidColor is 黑、蓝.
        val source = KE.entries.firstOrNull { it.value == ny }?.key ?: ""   // 克我
        // Good directions are 喜神方 / 财神方 as-is; bad ones are their opposites ("北" when empty).
        val travelBad = oppositeDir(a.xiShenWei.ifEmpty { "北" })
        // The "北" fallback yields "南" for the bad direction, while travelGood / wealthGood stay
        // empty.
        val wealthBad = oppositeDir(a.caiShenWei.ifEmpty { "北" })
        return Fortune(
            luckyNumbers = LUCKY_NUMBERS[ny] ?: "",
            luckyColor = LUCKY_COLORS[ny] ?: "",
            avoidColor = LUCKY_COLORS[source] ?: "",
            travelGood = a.xiShenWei,
            travelBad = travelBad,
            wealthGood = a.caiShenWei,
            wealthBad = wealthBad
        )
    }

    /** 纳音 element for a 60 甲子 stem-branch, or "" if unknown. */
    fun naYinOf(ganZhi: String): String {
        val idx = JIA_ZI.indexOf(ganZhi)
        // indexOf returns -1 for an unknown string. Callers then get "", and every map lookup
        // keyed on it falls back to "".
        return if (idx in 0..59) NA_YIN[idx] else ""
    }

    // Chinese double-hour → 2h range.
    val HOUR_RANGES = mapOf(
        "子" to "23-01", "丑" to "01-03", "寅" to "03-05", "卯" to "05-07",
        "辰" to "07-09", "巳" to "09-11", "午" to "11-13", "未" to "13-15",
        "申" to "15-17", "酉" to "17-19", "戌" to "19-21", "亥" to "21-23"
    )

    /**
     * 子 spans midnight, so its range wraps as "23-01".
     */
    fun hourRange(zhi: String): String = HOUR_RANGES[zhi] ?: ""

    /** 开运数字 card needs THREE slots (main / second / third), not the pair. */
    fun numbers3(a: DailyAlmanac): CardNumbers {
        val ny = naYinOf(a.dayGanZhi)
        // Uses the element that produces ny, unlike numbers2, which uses the one that overcomes
        // it. For example, ny = 金 gives source 土, so second is "5、0".
        val source = SHENG.entries.firstOrNull { it.value == ny }?.key ?: ""   // 生我
        // last() throws on an empty dayGanZhi. Otherwise an unknown branch gives "".
        val branch = ZHI_WUXING[a.dayGanZhi.last().toString()] ?: ""          // day branch element
        return CardNumbers(
            main = LUCKY_NUMBERS[ny] ?: "",              // 本命  (纳音)
            second = LUCKY_NUMBERS[source] ?: "",        // 生我  (相生)
            third = LUCKY_NUMBERS[branch] ?: ""          // 日支五行
        )
    }

    /** 穿搭颜色 card needs THREE swatches. */
    fun colors3(a: DailyAlmanac): CardColors {
        val ny = naYinOf(a.dayGanZhi)
        // The second swatch is the color of the element that produces ny. The avoid swatch is the
        // color of the element that overcomes it, the same value as avoidColor in compute.
        val source = SHENG.entries.firstOrNull { it.value == ny }?.key ?: ""   // 生我
        val ke = KE.entries.firstOrNull { it.value == ny }?.key ?: ""          // 克我
        return CardColors(
            lucky = LUCKY_COLORS[ny] ?: "",
            second = LUCKY_COLORS[source] ?: "",
            avoid = LUCKY_COLORS[ke] ?: ""
        )
    }

    data class CardColors(val lucky: String, val second: String, val avoid: String)

    // ── 贵人 · 小人 ──────────────────────────────────────────────
    // 贵人 from 天乙贵人: each day stem maps to two zodiac animals.
    // 小人 = the 六冲 and 六害 of the day 地支. 桃花 maps by 地支 triad.
    private val TIAN_YI = mapOf(
        "甲" to listOf("牛", "羊"), "戊" to listOf("牛", "羊"), "庚" to listOf("牛", "羊"),
        "乙" to listOf("鼠", "猴"), "己" to listOf("鼠", "猴"),
        "丙" to listOf("猪", "鸡"), "丁" to listOf("猪", "鸡"),
        "壬" to listOf("兔", "蛇"), "癸" to listOf("兔", "蛇"),
        "辛" to listOf("马", "虎")
    )

    /**
     * Each pair is listed in both directions, so the lookup works from either branch.
     */
    private val HARM = mapOf("子" to "未", "未" to "子", "丑" to "午", "午" to "丑",
                              "寅" to "巳", "巳" to "寅", "卯" to "辰", "辰" to "卯",
                              "申" to "亥", "亥" to "申", "酉" to "戌", "戌" to "酉")

    private val TAOHUA = mapOf(
        "申" to "酉", "子" to "酉", "辰" to "酉",
        "寅" to "卯", "午" to "卯", "戌" to "卯",
        "亥" to "子", "卯" to "子", "未" to "子",
        "巳" to "午", "酉" to "午", "丑" to "午"
    )

    /**
     * Declared after the functions that read it. Object initialization finishes before any
     * function can run, so the order is harmless.
     */
    private val ZHI_WUXING = mapOf(
        "子" to "水", "丑" to "土", "寅" to "木", "卯" to "木",
        "辰" to "土", "巳" to "火", "午" to "火", "未" to "土",
        "申" to "金", "酉" to "金", "戌" to "土", "亥" to "水"
    )

    /**
     * Indexed in step with ZHI_SEQ, so position 0 is 子 and 鼠.
     */
    private val ZHI_ANIMAL = listOf("鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪")
    private val ZHI_SEQ = "子丑寅卯辰巳午未申酉戌亥"

    /** 贵人 for a given day's 天干 — two animals per 天乙贵人. */
    fun nobleZodiacs(a: DailyAlmanac): List<String> {
        // first() throws on an empty dayGanZhi.
        val gan = a.dayGanZhi.first().toString()
        return TIAN_YI[gan] ?: emptyList()
    }

    /** 小人: animals of the 六冲 and the 六害 of the day 地支. */
    fun villainZodiacs(a: DailyAlmanac): List<String> {
        val zhi = a.dayGanZhi.last().toString()
        // Adds 6 of 12 branches to reach the opposite one. For example, 子 gives 午 (马), and HARM
        // gives 未 (羊), so the result is [马, 羊].
        val chong = ZHI_SEQ[(ZHI_SEQ.indexOf(zhi) + 6) % 12].toString()
        val harm = HARM[zhi] ?: ""
        return listOfNotNull(ZHI_ANIMAL.getOrNull(ZHI_SEQ.indexOf(chong)), ZHI_ANIMAL.getOrNull(ZHI_SEQ.indexOf(harm)))
    }

    /** 桃花 direction from the lunar year's 地支 (三合局 → 桃花 branch → direction). */
    fun peachDir(a: DailyAlmanac): String {
        // The lunar year branch picks its triad's 桃花 branch, which then maps to a direction. For
        // example, 寅 gives 卯, so the direction is 东. Unknown inputs give "".
        return ZHI_DIR[TAOHUA[a.lunarYearInGanZhi.last().toString()] ?: ""] ?: ""
    }

    /** 今日冲煞 direction — the direction of the branch opposite today's 地支 (六冲). */
    fun chongDir(a: DailyAlmanac): String {
        val day = a.dayGanZhi.last().toString()
        // For example, a day branch of 子 gives 午, so the direction is 南.
        val chong = ZHI_SEQ[(ZHI_SEQ.indexOf(day) + 6) % 12].toString()
        return ZHI_DIR[chong] ?: ""
    }

    // 地支 → direction.
    private val ZHI_DIR = mapOf(
        "子" to "北", "午" to "南", "卯" to "东", "酉" to "西",
        "辰" to "东南", "戌" to "西北", "丑" to "东北", "未" to "西南",
        "寅" to "东北", "申" to "西南", "巳" to "东南", "亥" to "西北"
    )

    /** Hours whose yi / ji match any of `terms`, as "zhi range" labels. Falls back to the
     *  non-xiong / xiong hours when nothing matches. */
    fun windowsFor(hours: List<LuckyHour>, terms: List<String>): Pair<List<String>, List<String>> {
        // Matching is by substring in both directions, so a term also matches a longer item that
        // contains it, and the reverse.
        fun hit(keys: List<String>, items: List<String>) = keys.any { t -> items.any { it.contains(t) || t.contains(it) } }
        val good = hours.filter { hit(terms, it.yi) }.map { it.zhi + " " + hourRange(it.zhi) }
        val bad = hours.filter { hit(terms, it.ji) }.map { it.zhi + " " + hourRange(it.zhi) }
        val fallbackGood = hours.filter { !it.xiong }.map { it.zhi + " " + hourRange(it.zhi) }
        val fallbackBad = hours.filter { it.xiong }.map { it.zhi + " " + hourRange(it.zhi) }
        // The fallback lists are used only when no hour matches. Results keep the order of hours.
        return good.ifEmpty { fallbackGood } to bad.ifEmpty { fallbackBad }
    }

    data class ActivitySpec(
        val emoji: String,
        val title: String,
        val terms: List<String>,    // yi-or-ji terms that belong to this activity
        val goodDir: String
    )

    /**
     * goodDir here is the raw 财神方 / 喜神方 string. It is not passed through guaDir as in
     * categories().
     */
    fun activitySpecs(a: DailyAlmanac): List<ActivitySpec> = listOf(
        ActivitySpec("💰", "求财/合作", listOf("求财", "开市", "交易", "纳财"), a.caiShenWei),
        ActivitySpec("💞", "婚姻/桃花", listOf("嫁娶", "纳采", "订婚", "会亲友"), peachDir(a)),
        ActivitySpec("🚗", "出行/贵人", listOf("出行", "谒贵", "上官", "赴任", "见贵"), a.xiShenWei),
        ActivitySpec("💼", "事业/求职", listOf("谒贵", "上官", "见贵", "考试", "求职"), a.xiShenWei)
    )

    /**
     * Unknown inputs, including plain direction strings, are returned unchanged. For example, "坎"
     * gives "北" while "北" stays "北".
     */
    fun guaDir(gua: String): String = GUA_DIR[gua] ?: gua

    // Trigram name → direction.
    private val GUA_DIR = mapOf(
        "乾" to "西北", "坎" to "北", "艮" to "东北", "震" to "东",
        "巽" to "东南", "离" to "南", "坤" to "西南", "兑" to "西"
    )

    // Modern 宜 / 忌 tags: each tag is shown when any hour's yi (or ji) matches one of its terms.
    val MODERN_YI_TERMS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "开业"  to listOf("开市","挂匾"),
        "搬家"  to listOf("移徙","入宅"),
        "结婚"  to listOf("嫁娶","纳采"),
        "订婚"  to listOf("订盟","纳采"),
        "入宅"  to listOf("入宅"),
        "提车"  to listOf("交易","纳财"),
        "签约"  to listOf("立券","交易"),
        "安床"  to listOf("安床"),
        "安门"  to listOf("安门"),
        "动土"  to listOf("动土","起基"),
        "祭祀"  to listOf("祭祀","祈福"),
        "出行"  to listOf("出行"),
        "求财"  to listOf("求财","纳财")
    )
    val MODERN_JI_TERMS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "装修"  to listOf("修造","动土","起基"),
        "诉讼"  to listOf("词讼","诉讼"),
        "掘井"  to listOf("掘井"),
        "开光"  to listOf("开光"),
        "破土"  to listOf("破土"),
        "上梁"  to listOf("上梁")
    )

    val MODERN_TERMS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "抽卡"  to listOf("祈福","求嗣","祭祀"),
        "抢票"  to listOf("开市","交易","出行"),
        "面试"  to listOf("谒贵","上官","见贵"),
        "脱单"  to listOf("嫁娶","纳采","会亲友")
    )

    // Modern chip → traditional terms that trigger it.
    val MODERN_CHIPS: LinkedHashMap<String, List<String>> = linkedMapOf(
        "签约"  to listOf("立券","交易"),
        "搬家"  to listOf("移徙","入宅"),
        "领证"  to listOf("嫁娶","纳采","订盟"),
        "进账"  to listOf("纳财","求财","出货财"),
        "开业"  to listOf("开市","挂匾"),
        "看病"  to listOf("治病","求医"),
        "理发"  to listOf("理发"),
        "扫除"  to listOf("扫舍"),
        "装修"  to listOf("修造","动土","起基"),
        "诉讼"  to listOf("词讼","诉讼"),
        "聚会"  to listOf("会亲友"),
        "祭祀"  to listOf("祭祀","祈福"),
        "丧葬"  to listOf("安葬","入殓","成服","除服","修坟","谢土"),
        "换床"  to listOf("安床"),
        "备孕"  to listOf("求嗣"),
        "抽卡"  to listOf("祈福","求嗣"),
        "抢票"  to listOf("开市","交易","出行"),
        "面试"  to listOf("谒贵","上官","见贵","考试","求职")
    )

    /**
     * Returns up to 3 "good (本日宜)" and up to 2 "bad (本日忌)" chips from MODERN_CHIPS.
     * A day-level 忌 hit marks a chip bad; otherwise a day-level or hour-level 宜 hit marks it
     * good; otherwise an hour-level 忌 hit marks it bad.
     */
    fun modernChips(a: DailyAlmanac, hours: List<LuckyHour>): Pair<List<String>, List<String>> {
        fun hitDay(keys: List<String>, items: List<String>) = keys.any { t -> items.any { it.contains(t) || t.contains(it) } }
        val good = mutableListOf<String>(); val bad = mutableListOf<String>()
        // MODERN_CHIPS is a LinkedHashMap, so it is walked in insertion order. Earlier chips take the 3
        // good and 2 bad slots first.
        for ((term, items) in MODERN_CHIPS) {
            val dayJi = hitDay(items, a.ji)
            val dayYi = hitDay(items, a.yi)
            val hourYi = hours.any { hitDay(items, it.yi) }
            val hourJi = hours.any { hitDay(items, it.ji) }
            // The order of checks sets precedence. A day-level 忌 beats any 宜, and an hour-level 忌
            // counts only when no 宜 matched. A chip that finds its list full is dropped, not moved
            // to the other list.
            if (dayJi) { if (bad.size < 2) bad += term; continue }
            if (dayYi || hourYi) { if (good.size < 3) good += term; continue }
            if (hourJi) { if (bad.size < 2) bad += term; continue }
        }
        return good to bad
    }

    /** Hours whose yi / ji match any of `terms`, as bare ranges. Falls back to the
     *  non-xiong / xiong hours when nothing matches. */
    fun windowsRanges(hours: List<LuckyHour>, terms: List<String>): Pair<List<String>, List<String>> {
        fun hit(keys: List<String>, items: List<String>) = keys.any { t -> items.any { it.contains(t) || t.contains(it) } }
        val good = hours.filter { hit(terms, it.yi) }.map { hourRange(it.zhi) }
        val bad = hours.filter { hit(terms, it.ji) }.map { hourRange(it.zhi) }
        val fallbackGood = hours.filter { !it.xiong }.map { hourRange(it.zhi) }
        val fallbackBad = hours.filter { it.xiong }.map { hourRange(it.zhi) }
        return good.ifEmpty { fallbackGood } to bad.ifEmpty { fallbackBad }
    }

    data class CategorySpec(
        val emoji: String,
        val title: String,
        val sub: String,
        val terms: List<String>,
        val goodDir: String,
        val badDir: String,
        val goodWindows: List<String> = emptyList(),
        val badWindows: List<String> = emptyList()
    )

    fun categories(a: DailyAlmanac): List<CategorySpec> {
        val hours = a.luckyHours
        fun build(emoji: String, title: String, sub: String, terms: List<String>, goodDir: String, badDir: String): CategorySpec {
            val (goodWindows, badWindows) = windowsRanges(hours, terms)
            return CategorySpec(emoji, title, sub, terms, goodDir, badDir, goodWindows, badWindows)
        }
        /**
         * badDir is always today's 冲 direction, for all four categories.
         */
        return listOf(
            build("💰", "求财/合作", "含：抽卡", listOf("求财","纳财","出货财"), guaDir(a.caiShenWei), chongDir(a)),
            build("💞", "婚姻/桃花", "含：领证 · 脱单 · 备孕", listOf("嫁娶","纳采","订盟","求嗣"), peachDir(a), chongDir(a)),
            build("🚗", "出行/贵人", "含：抢票 · 搬家", listOf("出行","赴任","移徙","入宅"), guaDir(a.xiShenWei), chongDir(a)),
            build("💼", "事业/求职", "含：面试", listOf("谒贵","上官","见贵","考试","求职"), guaDir(a.xiShenWei), chongDir(a))
        )
    }

    fun colors2(a: DailyAlmanac): Pair<String, String> {
        val ny = naYinOf(a.dayGanZhi)
        // The second value is the color of the element that overcomes ny, not of the one that
        // produces it as in colors3.
        val ke = KE.entries.firstOrNull { it.value == ny }?.key ?: ""
        return LUCKY_COLORS[ny].orEmpty() to LUCKY_COLORS[ke].orEmpty()
    }

    fun numbers2(a: DailyAlmanac): Pair<String, String> {
        val ny = naYinOf(a.dayGanZhi)
        val ke = KE.entries.firstOrNull { it.value == ny }?.key ?: ""
        return LUCKY_NUMBERS[ny].orEmpty() to LUCKY_NUMBERS[ke].orEmpty()
    }

    fun modernYiTags(hours: List<LuckyHour>): List<String> {
        val found = mutableListOf<String>()
        for ((tag, items) in MODERN_YI_TERMS) {
            if (hours.any { h -> items.any { t -> h.yi.any { y -> y.contains(t) || t.contains(y) } } }) {
                found += tag
                // Capped at 5 tags, taken in map insertion order.
                if (found.size >= 5) break
            }
        }
        return found
    }
    fun modernJiTags(hours: List<LuckyHour>): List<String> {
        val found = mutableListOf<String>()
        for ((tag, items) in MODERN_JI_TERMS) {
            if (hours.any { h -> items.any { t -> h.ji.any { y -> y.contains(t) || t.contains(y) } } }) {
                found += tag
                if (found.size >= 5) break
            }
        }
        return found
    }
}
