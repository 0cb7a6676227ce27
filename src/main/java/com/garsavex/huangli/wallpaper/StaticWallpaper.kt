/*
 * Renders today's almanac wallpaper and writes it to WallpaperManager: always to the lock screen,
 * and to the home screen as well when the saved ApplyTarget asks for it. renderToday picks the
 * bitmap size and hands off to renderSized, which loads today's almanac day and dream entry and
 * draws them with WallpaperRenderer. applyToday uses the saved theme, while applyTodayOnMidnight
 * resolves it by the daily-update rule. Both record the applied flag and today's date key on
 * success. applyIfNewDay delegates only when needsDailyUpdate returns true.
 */
package com.garsavex.huangli.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Log
import android.view.WindowManager
import com.nlf.calendar.Solar
import java.util.Date

/**
 * 静态壁纸生成器。
 *
 * 渲染今日壁纸并按用户配置写入锁屏和/或主屏。
 */
object StaticWallpaper {

    // ===== 壁纸切换锁 =====
    private val applyLock = Any()

    /** 渲染一张完整的"今日壁纸"位图（尺寸不小于 1080×2400）。 */
    fun renderToday(
        ctx: Context,
        repo: AlmanacRepo,
        theme: WallpaperTheme = WallpaperPrefs.getTheme(ctx),
        mode: LayoutMode = LayoutMode.LOCK
    ): Bitmap {
        // Each side is raised to at least 1080 and 2400, so a 720×1600 window renders at 1080×2400
        // while larger windows keep their own size.
        val wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val rect = wm.currentWindowMetrics.bounds
        val w = rect.width().coerceAtLeast(1080)
        val h = rect.height().coerceAtLeast(2400)
        return renderSized(ctx, repo, theme, mode, w, h)
    }

    /** 同 renderToday，但允许自定义目标尺寸。 */
    fun renderSized(
        ctx: Context,
        repo: AlmanacRepo,
        theme: WallpaperTheme,
        mode: LayoutMode,
        width: Int,
        height: Int
    ): Bitmap {
        // At 4 bytes per pixel, a 1080×2400 bitmap takes about 10.4 MB, which is why
        // applyWithTheme recycles each one after writing it.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val solar = Solar.fromDate(Date())
        val day = repo.forDate(solar)
        val dream = DreamBook.forDate(WallpaperPrefs.currentDateKey())
        WallpaperRenderer.render(canvas, day, dream, ctx, theme, mode)
        return bmp
    }

    /**
     * 应用今日壁纸到系统（按当前用户配置）。
     * 返回 true 表示成功写入系统壁纸管理器。
     * 用 synchronized 防并发。
     *
     * 策略：锁屏始终使用 LOCK 版壁纸，
     *   LOCK_ONLY           → 只喂锁屏
     *   LOCK_AND_PURE_HOME  → 主屏再单独渲染一张 PURE_ART 版
     *   LOCK_AND_HOME_TEXT  → 主屏再单独渲染一张 HOME 版
     *
     * 用 WallpaperManager.FLAG_LOCK / FLAG_SYSTEM 标志分别写入。
     */
    fun applyToday(ctx: Context): Boolean = synchronized(applyLock) {
        applyWithTheme(ctx, WallpaperPrefs.getTheme(ctx), WallpaperPrefs.getApplyTarget(ctx))
            .also { ok ->
                if (ok) {
                    WallpaperPrefs.setStaticApplied(ctx, true)
                    WallpaperPrefs.setLastAppliedDate(ctx, WallpaperPrefs.currentDateKey())
                }
            }
    }

    /**
     * 应用壁纸（仅当日期变化时）。
     * @return 跳过时为 true；执行更新时为更新是否成功
     */
    fun applyIfNewDay(ctx: Context): Boolean = synchronized(applyLock) {
        val today = WallpaperPrefs.currentDateKey()
        if (!WallpaperPrefs.needsDailyUpdate(ctx, today)) return true // 今天没变，跳过
        // Returning true on a skip lets callers treat "already current" the same as a successful
        // apply.
        return applyTodayOnMidnight(ctx)
    }

    /**
     * 跨日更新：按每日更新规则解析主题并应用壁纸。
     */
    fun applyTodayOnMidnight(ctx: Context): Boolean = synchronized(applyLock) {
        // The theme may differ from what getTheme returns, which is why this path does not reuse
        // applyToday.
        val theme = WallpaperPrefs.resolveThemeForDailyUpdate(ctx)
        return applyWithTheme(ctx, theme, WallpaperPrefs.getApplyTarget(ctx))
            .also { ok ->
                if (ok) {
                    WallpaperPrefs.setStaticApplied(ctx, true)
                    WallpaperPrefs.setLastAppliedDate(ctx, WallpaperPrefs.currentDateKey())
                }
            }
    }

    private fun applyWithTheme(
        ctx: Context,
        theme: WallpaperTheme,
        target: ApplyTarget
    ): Boolean {
        return try {
            val repo = AlmanacRepo.create(ctx)
            val wm = WallpaperManager.getInstance(ctx)

            // ===== 锁屏图（LOCK）=====
            val bmpLock = renderToday(ctx, repo, theme = theme, mode = LayoutMode.LOCK)
            // The outer finally recycles the lock bitmap on every path, even when the home render
            // or a fallback throws.
            try {
                when (target) {
                    ApplyTarget.LOCK_ONLY -> {
                        try {
                            // If the flagged call throws, the plain setBitmap overload is tried.
                            // If that also throws, the outer catch returns false.
                            wm.setBitmap(bmpLock, null, true, WallpaperManager.FLAG_LOCK)
                        } catch (e: Exception) {
                            Log.d("HuangliStatic", "FLAG_LOCK fallback: ${e.message}")
                            wm.setBitmap(bmpLock)
                        }
                    }

                    // 主屏 = PURE_ART (无文字) · 锁屏 = LOCK
                    ApplyTarget.LOCK_AND_PURE_HOME -> {
                        val bmpHome = renderToday(ctx, repo, theme = theme, mode = LayoutMode.PURE_ART)
                        // The home bitmap is written before the lock bitmap. If either write
                        // throws, only the LOCK bitmap is rewritten through the plain overload.
                        try {
                            wm.setBitmap(bmpHome, null, true, WallpaperManager.FLAG_SYSTEM)
                            wm.setBitmap(bmpLock, null, true, WallpaperManager.FLAG_LOCK)
                        } catch (e: Exception) {
                            Log.d("HuangliStatic", "dual pure fallback: ${e.message}")
                            wm.setBitmap(bmpLock)
                        } finally {
                            // Releases the home bitmap whether or not the writes succeeded; the
                            // lock bitmap is left for the outer finally.
                            bmpHome.recycle()
                        }
                    }

                    // 主屏 = HOME · 锁屏 = LOCK
                    ApplyTarget.LOCK_AND_HOME_TEXT -> {
                        // Follows the pure-art branch, except the home bitmap uses the HOME layout
                        // with text.
                        val bmpHome = renderToday(ctx, repo, theme = theme, mode = LayoutMode.HOME)
                        try {
                            wm.setBitmap(bmpHome, null, true, WallpaperManager.FLAG_SYSTEM)
                            wm.setBitmap(bmpLock, null, true, WallpaperManager.FLAG_LOCK)
                        } catch (e: Exception) {
                            Log.d("HuangliStatic", "dual text fallback: ${e.message}")
                            wm.setBitmap(bmpLock)
                        } finally {
                            bmpHome.recycle()
                        }
                    }
                }
            } finally {
                bmpLock.recycle()
            }

            Log.d("HuangliStatic", "wallpaper applied OK: ${theme.id}/${target.id}")
            true
        } catch (e: SecurityException) {
            Log.d("HuangliStatic", "no permission: ${e.message}")
            false
        } catch (e: Exception) {
            Log.d("HuangliStatic", "apply failed: ${e.message}")
            false
        }
    }
}
