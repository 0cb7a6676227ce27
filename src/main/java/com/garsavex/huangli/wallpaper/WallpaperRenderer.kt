/*
 * Paints a daily almanac wallpaper onto a Canvas in one pass. The theme illustration is
 * cover-scaled into a band that depends on the mode. Unless the mode is PURE_ART, the gradients,
 * header, lucky-hour strip, 2×2 direction grid, yi/ji rows, lucky-value triplets and forbidden-day
 * banner are then layered on top. Every size is a design value times s = canvas width / 1080, so
 * on a 1440px-wide canvas each one grows by about 1.333. The body is laid out bottom-up: curY
 * starts near the bottom edge and each block subtracts its height before drawing, while the
 * decoded illustration is shared through two fields guarded by the synchronized loader.
 */
package com.garsavex.huangli.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

/**
 * 锁屏/主屏壁纸渲染器。
 *
 * 布局：
 *   ├─ 主题插画（缓存） + 顶部渐变（非锁屏） + 底部文字区渐变
 *   ├─ 顶部 header（非锁屏）：日期大字 + 星期 + 干支 + 黄道 + 建除印章
 *   ├─ 吉时条：12 时辰 + 吉/凶色条 + 对应时段
 *   ├─ 2×2 网格：各类别的吉方/凶方及时段
 *   ├─ 宜忌区：宜 tag + 今日宜事 / 忌 tag + 今日忌事
 *   ├─ 幸运字块：颜色 / 数字 / 贵人·小人
 *   ├─ 锁屏模式另绘日期大字 + 农历 + 印章
 *   └─ 当日禁忌提示（如有）
 *
 * 所有尺寸以 1080px 宽为基准按比例缩放，适配任意尺寸画布。
 */
object WallpaperRenderer {

    /**
     * Path of the asset now held in cachedBitmap; both fields are read and written only inside the
     * synchronized loadThemeBitmap.
     */
    private var cachedAsset: String? = null
    /**
     * Decoded illustration reused across renders while the asset path is unchanged; it is null if
     * a decode returned null, which makes the next call retry.
     */
    private var cachedBitmap: Bitmap? = null

    /**
     * Convenience entry that reads the stored theme from WallpaperPrefs and always renders in LOCK
     * mode.
     */
    fun render(canvas: Canvas, almanac: DailyAlmanac, dream: DreamBook.Entry?, ctx: Context) {
        render(canvas, almanac, dream, ctx, WallpaperPrefs.getTheme(ctx), LayoutMode.LOCK)
    }

    fun render(
        canvas: Canvas,
        almanac: DailyAlmanac,
        dream: DreamBook.Entry?,
        ctx: Context,
        theme: WallpaperTheme,
        mode: LayoutMode,
    ) {
        val w = canvas.width.toFloat()
        val h = canvas.height.toFloat()
        // 设计稿基准宽 1080px，按宽度缩放。
        val s = w / 1080f

        // ── 主题背景图（缓存解码） ───────────────────────────
        canvas.drawColor(theme.bgColor)
        loadThemeBitmap(ctx, theme.assetFile)?.let { bmp ->
            if (!bmp.isRecycled) {
                // Each mode picks the vertical band (offset dy, height drawH) that the picture is
                // centered in; HOME starts above the top edge and PURE_ART uses exactly the
                // canvas.
                val (dy, drawH) = when (mode) {
                    LayoutMode.LOCK -> 40f * s to 1920f * s
                    LayoutMode.HOME -> -150f * s to 2100f * s
                    LayoutMode.PURE_ART -> 0f to h
                }
                // Cover fit: the larger ratio makes the image fill both the canvas width and the
                // band height, and the excess is cropped. At s = 1 in LOCK, a 1000×2000 image gets
                // scale = max(1.08, 0.96) = 1.08, giving 1080×2160, dx = 0 and imageDy = 40 +
                // (1920 − 2160)/2 = −80.
                val scale = maxOf(w / bmp.width, drawH / bmp.height)
                val bw = bmp.width * scale
                val bh = bmp.height * scale
                val dx = (w - bw) / 2f
                val imageDy = dy + (drawH - bh) / 2f
                val dst = RectF(dx, imageDy, dx + bw, imageDy + bh)
                // The clip drops parts of dst outside the canvas, such as the negative top in that
                // example; save/restore keeps the clip from affecting later layers.
                canvas.save()
                canvas.clipRect(0f, 0f, w, h)
                canvas.drawBitmap(bmp, null, dst, Paint(Paint.FILTER_BITMAP_FLAG))
                canvas.restore()
            }
        }
        // PURE_ART shows only the background color and the illustration.
        if (mode == LayoutMode.PURE_ART) return

        // ── 顶部渐变（让看黄道吉日那一行舒服） ─────────────────
        val bgRgb = theme.bgColor and 0x00FFFFFF
        val isLock = mode == LayoutMode.LOCK
        if (!isLock) {
            // bgRgb is the theme background with its alpha cleared, so OR-ing an alpha byte gives
            // that color at that opacity; this gradient fades from 0xCC opacity at the top to
            // fully transparent at 420·s.
            val topGrad = Paint().apply {
                shader = LinearGradient(
                    0f, 0f, 0f, 420f * s,
                    intArrayOf(
                        0xCC000000.toInt() or bgRgb,
                        0x55000000.toInt() or bgRgb,
                        bgRgb,
                    ),
                    floatArrayOf(0f, 0.6f, 1f),
                    Shader.TileMode.CLAMP
                )
            }
            canvas.drawRect(0f, 0f, w, 420f * s, topGrad)
        }

        // ── 底部文字区渐变（覆盖插画底部 1220px 区域） ─────────────
        val textLayerStart = (h - 1220f * s).coerceAtLeast(0f)
        // 底部文字区渐变（以主题背景色为底色）
        val bottomZoneGradient = Paint().apply {
            // Starts 1220·s above the bottom, clamped to 0 on short canvases. It rises from
            // transparent through 0xC2 and 0xF2 alpha to the opaque theme color at the bottom
            // edge, so the text drawn there sits on a near-solid background.
            shader = LinearGradient(
                0f, textLayerStart, 0f, h,
                intArrayOf(
                    bgRgb,
                    0xC2000000.toInt() or bgRgb,
                    0xF2000000.toInt() or bgRgb,
                    theme.bgColor,
                ),
                floatArrayOf(0f, 0.24f, 0.54f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, textLayerStart, w, h, bottomZoneGradient)

        val padX = 52f * s
        val gap = 24f * s
        val centerX = w / 2f

        // 共用文字 / 标签
        val todayDate = almanac.solarYmd.takeLast(5).replace('-', '.')
        val weekZh = almanac.weekZh
        val badgeText = almanac.jianChu.removeSuffix("") + ""
        // Index 1 of baZi is used only when the list has at least two entries; otherwise the month
        // part is blank.
        val monthGanZhi = if (1 <= almanac.baZi.lastIndex) almanac.baZi[1] else ""
        val lunarLine = "${almanac.lunarYearInGanZhi}$monthGanZhi ${almanac.dayGanZhi}"
        // withAlpha replaces the alpha of primaryText: 0.55 × 255 = 140.25, which truncates to 140
        // (0x8C).
        val labelColor = withAlpha(theme.primaryText, 0.55f)
        val goodColorText = withAlpha(theme.primaryText, 0.86f)
        val badColorText = withAlpha(theme.primaryText, 0.52f)
        val wellMutedColor = withAlpha(theme.primaryText, 0.44f)

        if (!isLock) {
            // ════════ 顶部 header：日期 + 星期   干支 / 黄道 + 印章  ════════
            val statusBarH = statusBarHeight(ctx).toFloat()
            // The header keeps an 18·s gap below the status bar but never sits higher than 118·s.
            // With a 63px status bar at s = 1, that is max(81, 118) = 118, so the date baseline is
            // at 198 and the second row at 158.
            val topRowOffset = maxOf(statusBarH + 18f * s, 118f * s)
            val dateY = topRowOffset + 80f * s
            val secondRowY = topRowOffset + 40f * s

            val dateFontSize = 92f * s
            val headerSpacing = 56f * s

            val datePaint = serifPaint(theme.primaryText, dateFontSize, bold = true)
            // todayDate is the last five characters of solarYmd with '-' turned into '.', so a
            // string ending in "MM-dd" shows as "MM.dd".
            canvas.drawText(todayDate, headerSpacing, dateY, datePaint)
            val datePx = datePaint.measureText(todayDate)

            // 星期 = 强调色
            val weekPaint = serifPaint(theme.accent, 36f * s, bold = false)
            // The weekday starts 18·s after the measured width of the date.
            canvas.drawText(weekZh, headerSpacing + datePx + 18f * s, dateY, weekPaint)

            // 右侧 anchorRight = w - headerSpacing ，从右向左：黄道 → 印章
            var rightCursor = w - headerSpacing

            val mainTextSize = 32f * s
            val subTextSize = 29f * s
            val sealTextSize = 24f * s

            val mainY = secondRowY
            val subY = secondRowY + 42f * s

            // Right-aligned, so lunarLine ends at w − 56·s.
            val lunarPaint = serifPaint(withAlpha(theme.primaryText, 0.88f), mainTextSize, bold = false).apply { textAlign = Paint.Align.RIGHT }
            canvas.drawText(lunarLine, rightCursor, mainY, lunarPaint)

            // 往下一行：黄道
            val huangDaoPaint = serifPaint(theme.accentSoft, subTextSize, bold = false).apply { textAlign = Paint.Align.RIGHT }
            val huangDaoWidth = huangDaoPaint.measureText(almanac.huangDao)
            canvas.drawText(almanac.huangDao, rightCursor, subY, huangDaoPaint)
            // Moving the cursor left past the measured huangDao width plus 14·s lets the seal,
            // right-aligned on the same baseline, end just before that text.
            rightCursor -= (huangDaoWidth + 14f * s)

            drawSealBadge(canvas, badgeText, anchorX = rightCursor, baselineY = subY, textSize = sealTextSize, scale = s, alignRight = true)
        }

        // ════════ 中部：底部起算时段 + 4 cells 网格  ════════
        var curY = if (isLock) h - 168f * s else h - 210f * s

        // 吉时条（12 时辰）
        val hours12 = almanac.luckyHours.take(12)
        // curY starts 168·s (LOCK) or 210·s above the bottom, and the strip lifts it a further
        // 92·s: 2340 − 168 − 92 = 2080 on a 1080×2340 lock canvas. The strip and that lift are
        // skipped when luckyHours is empty.
        if (hours12.isNotEmpty()) {
            curY -= 92f * s
            // Twelve equal columns across the padded width. At s = 1 each is (1080 − 104)/12 ≈
            // 81.3px, so column 0 is centered near 92.7 and each bar spans 82% of a column.
            val cellW = (w - padX * 2f) / 12f
            hours12.forEachIndexed { i, hourEntry ->
                val cx = padX + cellW * i + cellW / 2f
                val isAuspicious = !hourEntry.xiong
                // Hours marked xiong get a faint badColor bar and a muted, non-bold label.
                val accentColor = if (isAuspicious) theme.accent else withAlpha(theme.badColor, 0.38f)
                val baseW = cellW * 0.82f
                val barHeight = 6f * s

                // Background / Top Line

                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accentColor }
                val barRadius = 3f * s
                canvas.drawRoundRect(cx - baseW / 2f, curY, cx + baseW / 2f, curY + barHeight, barRadius, barRadius, bgPaint)

                // Hour label (Serif, Bold if auspicious, Muted color if inauspicious)
                val hourColor = if (isAuspicious) theme.primaryText else wellMutedColor
                val hourPaint = serifPaint(hourColor, 33f * s, bold = isAuspicious).apply { textAlign = Paint.Align.CENTER }
                canvas.drawText(hourEntry.zhi, cx, curY + 46f * s, hourPaint)

                // Range text (monospace)
                val hourRangeStr = FortuneRules.hourRange(hourEntry.zhi).substringBefore('-')
                val rangePaint = monoPaint(labelColor, 20f * s).apply { textAlign = Paint.Align.CENTER }
                canvas.drawText(hourRangeStr, cx, curY + 76f * s, rangePaint)
            }

        }

        // 4 cells 网格
        val windowsData = FortuneRules.categories(almanac)
        val cellHeight = 172f * s
        val gridHeight = cellHeight * 2f
        val verticalGap = 24f * s

        // The grid takes 2 × 172·s plus a 24·s gap above the strip: 2080 − 368 = 1712 in the
        // running example.
        val newCurY = curY - (gridHeight + verticalGap)
        val lineThick = 1.5f * s
        val lineMain = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = theme.gridLine
            strokeWidth = lineThick
        }
        canvas.drawLine(padX, newCurY, w - padX, newCurY, lineMain)              // 顶线
        canvas.drawLine(padX, newCurY + cellHeight, w - padX, newCurY + cellHeight, lineMain) // 中线
        canvas.drawLine(padX, newCurY + gridHeight, w - padX, newCurY + gridHeight, lineMain) // 底线
        canvas.drawLine(centerX, newCurY, centerX, newCurY + gridHeight, lineMain)              // 中竖线
        curY = newCurY


        // Indices map row-major into the grid: 0 top-left, 1 top-right, 2 bottom-left, 3
        // bottom-right.
        windowsData.take(4).forEachIndexed { idx, item ->
            val cellCol = idx % 2
            val cellRow = idx / 2

            // At s = 1 the left column spans 56..520 and the right one 564..1024; titles start at
            // xLeft and subtitles end right-aligned at xRightEdge.
            val xLeft = if (cellCol == 0) padX + 4f * s else centerX + gap

            val xRightEdge = if (cellCol == 0) centerX - 20f * s else w - padX - 4f * s
            val yTopEdge = cellRow * cellHeight + curY

            // 名称与副文
            val catPaint = serifPaint(theme.primaryText, 31f * s, bold = true)
            canvas.drawText(item.title, xLeft, yTopEdge + 44f * s, catPaint)

            val subStr = item.sub.removePrefix("")
            val subPaint = serifPaint(labelColor, 23f * s, bold = false).apply { textAlign = Paint.Align.RIGHT }
            canvas.drawText(subStr, xRightEdge, yTopEdge + 44f * s, subPaint)

            // 吉方向 & 窗口
            val goodDirSize = 28f * s
            val goodDirPaint = serifPaint(theme.goodColor, goodDirSize, bold = true)
            val goodDirY = yTopEdge + 96f * s

            canvas.drawText(item.goodDir, xLeft, goodDirY, goodDirPaint)
            val goodWinStr = item.goodWindows.take(2).joinToString(" ")
            val goodWinPaint = monoPaint(goodColorText, 25f * s)
            val dirBoxAvailableWidth = (xRightEdge - xLeft)

            // Up to two windows are shown, starting 108·s right of the direction label and
            // shortened to the remaining width, which is 356px in the left column at s = 1.
            canvas.drawText(ellipsize(goodWinStr, goodWinPaint, dirBoxAvailableWidth - 108f * s), xLeft + 108f * s, goodDirY, goodWinPaint)



            // 凶方向 & 窗口

            val badDirPaint = serifPaint(theme.badColor, goodDirSize, bold = false)
            // The bad-direction row sits 44·s below the good one and uses the same 108·s indent
            // and width limit.
            val badDirY = yTopEdge + 140f * s

            canvas.drawText(item.badDir, xLeft, badDirY, badDirPaint)
            val badWinPaint = monoPaint(badColorText, 25f * s)
            canvas.drawText(ellipsize(item.badWindows.take(2).joinToString(" "), badWinPaint, dirBoxAvailableWidth - 108f * s), xLeft + 108f * s, badDirY, badWinPaint)

        }

        // ════════ 宜 / 忌 区   每条 = 【 tag badge 】 + 今日宜 / 今日忌    ════════
        curY = newCurY - 130f * s


        val tagBoxFontSize = 26f * s
        val descFontSize = 34f * s
        val jiDescSize = 31f * s
        val lineHeightVal = 66f * s


        // Row 1: Yi (宜)
        val yiTags = almanac.dayForbiddenNote?.let { listOf("") } ?: almanac.yiTags.let { it.ifEmpty { almanac.yi.take(5) } }.ifEmpty { listOf("") }
        // The yiTags value above becomes a one-element list whenever dayForbiddenNote is non-null.
        // Otherwise it falls back from yiTags to the first five yi entries, then to a one-element
        // list, so the join always has input.
        val yiDescText = yiTags.joinToString("")


        // The yi/ji baselines are 42·s and 96·s below a point 130·s above the grid top: 1624 and
        // 1678 in the example, just above the grid at 1712.
        val yiY = curY + 42f * s
        // Tag badge (Soft accent bg + serif text)
        drawTagBadge(canvas, "", padX + 2f * s, yiY, tagBoxFontSize, s,
            withAlpha(theme.accent, 0.14f), theme.accent, theme.hairline)

        // Desc text (Plain text)
        val yiDescPaint = serifPaint(theme.primaryText, descFontSize, bold = false)
        // The description starts 58·s in and gets the padded width minus 64·s, which leaves room
        // for the badge at its left.
        val descMaxW = (w - padX * 2f) - 64f * s
        canvas.drawText(ellipsize(yiDescText, yiDescPaint, descMaxW), padX + 58f * s, yiY, yiDescPaint)

        // Row 2: Ji (忌)

        val jiTags = almanac.jiTags.let { it.ifEmpty { almanac.ji.take(5) } }.ifEmpty { listOf("") }
        // The ji list uses the same fallbacks as yi, but without the forbidden-note override.
        val jiDescText = jiTags.joinToString("")


        val jiY = curY + 96f * s
        // Tag badge (bad-color bg + text + border)
        drawTagBadge(canvas, "", padX + 2f * s, jiY, tagBoxFontSize, s,
            withAlpha(theme.badColor, 0.16f), theme.badColor, withAlpha(theme.badColor, 0.42f))


        // Desc text (Plain text)
        val jiDescPaint = serifPaint(theme.mutedText, jiDescSize, bold = false)
        canvas.drawText(ellipsize(jiDescText, jiDescPaint, descMaxW), padX + 58f * s, jiY, jiDescPaint)

        // Moves up to the lucky-value band: two hairlines 66·s apart, at 1508 and 1574 in the
        // example, with the triplets' baseline at 1552.
        curY -= 74f * s
        val hairlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = theme.hairline; strokeWidth = lineThick }
        // Lucky Parts Box Dividers
        canvas.drawLine(padX, curY, w - padX, curY, hairlinePaint)
        canvas.drawLine(padX, curY + lineHeightVal, w - padX, curY + lineHeightVal, hairlinePaint)

        // 3 Columns of Lucky Colors / Numbers / Zodiacs
        val colors2 = FortuneRules.colors2(almanac)
        val nums2 = FortuneRules.numbers2(almanac)
        val guiren = FortuneRules.nobleZodiacs(almanac).joinToString("")
        val xiaoren = FortuneRules.villainZodiacs(almanac).joinToString("")

        val valTextSize = 28f * s

        // Draw Column 1: 吉利颜色
        drawMetaTriplet(canvas, "", colors2.first.replace("", ""), colors2.second.replace("", ""), padX, curY + 44f * s, valTextSize, theme, 0)
        // Draw Column 2: 数字
        drawMetaTriplet(canvas, "", nums2.first.replace("", ""), nums2.second.replace("", ""), centerX, curY + 44f * s, valTextSize, theme, 1)
        // Draw Column 3: 贵人
        drawMetaTriplet(canvas, "", guiren, xiaoren, w - padX, curY + 44f * s, valTextSize, theme, 2)

        // Lock mode adds a large date row 26·s (tagBoxFontSize) above the triplet hairline, at
        // 1482 in the example.
        if (isLock) {
            curY -= tagBoxFontSize
            // 独立大日期区
            val bigDatePaint = serifPaint(theme.primaryText, 62f * s, bold = true)
            val bigLunarPaint = serifPaint(theme.accent, 30f * s, bold = false)

            canvas.drawText(todayDate, padX, curY, bigDatePaint)
            val dateWidth = bigDatePaint.measureText(todayDate)

            // The lunar month and day start 14·s after the measured width of the big date.
            canvas.drawText("${almanac.lunarMonthInChinese.trimEnd(*charArrayOf())}${almanac.lunarDayInChinese}", padX + dateWidth + 14f * s, curY, bigLunarPaint)

            val rightDateGap = 12f * s

            // The value of gap, 24·s, doubles as the font size for the right-hand text and the
            // seal.
            val rightTextSize = gap

            val sealPadding = 10f * s
            // Measures the seal with the same color, size, text and 10·s padding that
            // drawSealBadge uses. The ganzhi text can then end 12·s left of the seal, which is
            // right-aligned at w − padX.
            val sealMaxWidth = serifPaint(SEAL_TEXT, rightTextSize, bold = true).measureText(badgeText) + sealPadding * 2f

            drawSealBadge(canvas, badgeText, anchorX = w - padX, baselineY = curY, textSize = rightTextSize, scale = s, alignRight = true)
            val subPrintText = "${almanac.lunarYearInGanZhi} ${almanac.dayGanZhi}"
            val subPrintPaint = serifPaint(withAlpha(theme.primaryText, 0.86f), valTextSize, bold = false).apply { textAlign = Paint.Align.RIGHT }
            canvas.drawText(subPrintText, w - padX - sealMaxWidth - rightDateGap, curY, subPrintPaint)

        }

        // 禁忌特殊提示
        val fnote = almanac.dayForbiddenNote
        // Drawn only for a non-blank note, centered 68·s above the lock date row (1414 in the
        // example), or 24·s above the triplet hairline in other modes.
        if (!fnote.isNullOrBlank()) {
            val bannerY = if (isLock) (curY - 68f * s) else (curY - gap)
            val bannerPaint = serifPaint(theme.badColor, 28f * s, bold = true).apply { textAlign = Paint.Align.CENTER }
            canvas.drawText(fnote, centerX, bannerY, bannerPaint)
        }
    }

    /**
     * 三项式渲染辅助函数：[标签] [好] [坏]
     * @param xAnchor 对齐的参考坐标点（根据 alignMode 不同，计算起点）
     * @param alignMode 0 = 左侧对齐 (Left), 1 = 居中对齐 (Center), 2 = 右侧对齐 (Right)
     */
    private fun drawMetaTriplet(
        canvas: Canvas,
        labelStr: String,
        goodStr: String,
        badStr: String,
        xAnchor: Float,
        baseline: Float,
        size: Float,
        t: WallpaperTheme,
        alignMode: Int
    ) {
        // All three parts share one size and differ only in color and weight.
        val labelPaint = serifPaint(withAlpha(t.primaryText, 0.56f), size, bold = false)
        val goodPaint = serifPaint(t.goodColor, size, bold = true)
        val badPaint = serifPaint(t.badColor, size, bold = false)

        val labelPadded = "$labelStr "
        val badTrailing = " $badStr"


        // The total includes the label's trailing space and the bad value's leading space, so
        // alignment covers exactly what gets drawn.
        val totalWidth = labelPaint.measureText(labelPadded) +
                         goodPaint.measureText(goodStr) +
                         badPaint.measureText(badTrailing)


        // 计算起始点
        var startX = xAnchor
        // Mode 1 shifts the start left by half the total and mode 2 by all of it; any other value,
        // including 0, leaves xAnchor as the left edge.
        when (alignMode) {
            1 -> startX -= totalWidth / 2f     // Center

            2 -> startX -= totalWidth          // Right
        }

        // 依次绘制
        canvas.drawText(labelPadded, startX, baseline, labelPaint)
        // Each piece starts where the previous measured one ends, so the three colors read as one
        // line.
        var currentX = startX + labelPaint.measureText(labelPadded)


        canvas.drawText(goodStr, currentX, baseline, goodPaint)
        currentX += goodPaint.measureText(goodStr)


        canvas.drawText(badTrailing, currentX, baseline, badPaint)
    }

    /**
     * 绘制印章风格的胶囊文本
     * @param anchorX 右对齐时为右边界，左对齐时为起始点
     * @param baselineY 底边基线
     * @param alignRight true=以anchorX为右边缘；false=以anchorX为左边缘
     */
    private fun drawSealBadge(
        canvas: Canvas,
        text: String,
        anchorX: Float,
        baselineY: Float,
        textSize: Float,
        scale: Float,
        alignRight: Boolean
    ) {
        val textPaint = serifPaint(SEAL_TEXT, textSize, bold = true)
        val textWidth = textPaint.measureText(text)

        // 胶囊宽度 = 文字宽度 + 左右内边距
        val paddingH = 10f * scale
        val badgeW = textWidth + paddingH * 2f
        // The capsule reaches 0.96·textSize above and 0.32·textSize below the baseline; for
        // textSize 24 that is 23.04 above, 7.68 below and 30.72 tall.
        val badgeH = textSize * 1.28f
        val badgeX = if (alignRight) anchorX - badgeW else anchorX
        val badgeTop = baselineY - textSize * 0.96f


        // 绘制胶囊背景（圆角矩形，红色印章色）
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = SEAL_RED }
        canvas.drawRoundRect(badgeX, badgeTop, badgeX + badgeW, badgeTop + badgeH, 5f * scale, 5f * scale, bgPaint)

        // 居中绘制文字
        val textX = badgeX + paddingH
        // The badge is the text width plus equal padding on both sides, so starting the text after
        // the left padding centers it.
        canvas.drawText(text, textX, baselineY, textPaint)
    }

    /**
     * 绘制宜/忌标签徽章（圆角描边胶囊，用于每行 tag）
     */
    private fun drawTagBadge(
        canvas: Canvas,
        text: String,
        left: Float,
        baselineY: Float,
        textSize: Float,
        scale: Float,
        bgColor: Int,
        textColor: Int,
        borderColor: Int
    ) {
        val textPaint = serifPaint(textColor, textSize, bold = true)
        val textWidth = textPaint.measureText(text)
        val paddingH = 10f * scale
        // Same construction as the seal, with ratios 0.94 above and 0.32 below the baseline.
        val badgeH = textSize * 1.26f
        val badgeTop = baselineY - textSize * 0.94f
        val badgeW = textWidth + paddingH * 2f

        // 背景
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bgColor }
        // 边框
        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = borderColor
            style = Paint.Style.STROKE
            this.strokeWidth = 1.5f * scale
        }
        val r = 5f * scale
        // The fill is drawn first and the stroke second, so the border stays visible on top.
        canvas.drawRoundRect(left, badgeTop, left + badgeW, badgeTop + badgeH, r, r, bgPaint)
        canvas.drawRoundRect(left, badgeTop, left + badgeW, badgeTop + badgeH, r, r, strokePaint)

        // 文字居中
        canvas.drawText(text, left + paddingH, baselineY, textPaint)
    }

    private fun ellipsize(text: String, paint: Paint, maxW: Float): String {
        // A non-positive width, or text that already fits, returns the input unchanged.
        if (maxW <= 0 || paint.measureText(text) <= maxW) return text
        var end = text.length
        // Otherwise characters are dropped from the end and each candidate is re-measured until it
        // fits. The loop stops at one character, so the result can still be wider than maxW.
        while (end > 1 && paint.measureText(text.substring(0, end) + "") > maxW) end--
        return text.substring(0, end) + ""
    }

    private fun withAlpha(color: Int, alpha: Float): Int {
        // alpha is a 0..1 fraction that is scaled, truncated, clamped and then substituted for the
        // color's own alpha byte; for example, 0.14 becomes 35 (0x23).
        val a = (alpha * 255f).toInt().coerceIn(0, 255)
        return (color and 0x00FFFFFF) or (a shl 24)
    }

    /**
     * Synchronized so that concurrent renders see a matching asset/bitmap pair. A cache hit needs
     * the same path and a non-null bitmap that is not recycled.
     */
    @Synchronized
    private fun loadThemeBitmap(ctx: Context, assetPath: String): Bitmap? {
        if (cachedAsset == assetPath && cachedBitmap?.isRecycled == false) {
            return cachedBitmap
        }
        return try {
            val opts = BitmapFactory.Options().apply {
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            val bmp = ctx.assets.open(assetPath).use {
                BitmapFactory.decodeStream(it, null, opts)
            }
            // The old bitmap is recycled only after the decode has returned. A null decode result
            // still records the path, so the next call misses and retries.
            cachedBitmap?.recycle()
            cachedAsset = assetPath
            cachedBitmap = bmp
            bmp
        } catch (_: Exception) {
            null
        }
    }

    private fun statusBarHeight(ctx: Context): Int {
        // Looks up the platform's status_bar_height dimension and returns 0 when it is not found.
        val id = ctx.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) ctx.resources.getDimensionPixelSize(id) else 0
    }

    /**
     * Builds a new anti-aliased Paint on every call, using the bold or normal style of the serif
     * family.
     */
    private fun serifPaint(color: Int, size: Float, bold: Boolean): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = size
        typeface = Typeface.create(Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun monoPaint(color: Int, size: Float): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        this.textSize = size
        typeface = Typeface.MONOSPACE
    }

    // 印章专用颜色（与主题无关）
    private const val SEAL_RED  = 0xFFAD2F24.toInt()   // 胶囊背景：朱红
    /**
     * Also used in LOCK mode to measure the seal width, so that measurement matches what
     * drawSealBadge draws.
     */
    private const val SEAL_TEXT = 0xFFFFF7EA.toInt()    // 印章文字：米白
}
