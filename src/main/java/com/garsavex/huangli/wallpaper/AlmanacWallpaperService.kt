/*
 * Keeps one day's almanac and dream entry in memory and redraws the wallpaper whenever the local
 * date may have changed. Every trigger runs reload() and then drawFrame(): surface creation,
 * becoming visible, a system time broadcast, or the minute tick seeing a new day key. reload() can
 * also start a background weather fetch, which posts one more drawFrame() to the main-looper
 * handler when data arrives. The receiver lives from onCreate to onDestroy, and the tick lives
 * from surface creation to surface destruction.
 */
package com.garsavex.huangli.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import androidx.core.content.ContextCompat
import com.nlf.calendar.Solar
import java.util.Calendar
import java.util.Date

/**
 * 动态壁纸：每天一张黄历晨图。绘制逻辑委托给 [WallpaperRenderer]。
 *
 * 触发策略：
 * - 进入壁纸选择器（visible=true）立即绘制一次
 * - 手机解锁/日期变化：通过 ACTION_USER_PRESENT + DATE_CHANGED + TIMEZONE_CHANGED + TIME_SET 广播重绘
 * - 跨过午夜：handler 每分钟比对日键
 */
class AlmanacWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = AlmanacEngine()

    /**
     * The receiver and the weather thread do not draw directly; they hand their work to the
     * main-looper handler.
     */
    inner class AlmanacEngine : Engine() {

        private var repo: AlmanacRepo? = null
        private val handler = Handler(Looper.getMainLooper())
        private var almanac: DailyAlmanac? = null
        private var dream: DreamBook.Entry? = null
        private var currentDayKey: String = ""
        private var receiverRegistered = false

        private val tick = object : Runnable {
            override fun run() {
                val nowKey = dayKey()
                // reload() also resets currentDayKey, so this fires once, on the first tick after
                // the day rolls over, up to about a minute late.
                if (nowKey != currentDayKey) {
                    currentDayKey = nowKey
                    reload()
                    drawFrame(surfaceHolder)
                }
                // 每分钟兜底比一次日键
                handler.postDelayed(this, 60_000L)
            }
        }

        private val dateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Queued onto the same looper as the tick, so reload and drawing never run on the
                // receiver's call stack.
                handler.post {
                    currentDayKey = dayKey()
                    reload()
                    drawFrame(surfaceHolder)
                }
            }
        }

        override fun onCreate(holder: SurfaceHolder) {
            super.onCreate(holder)
            try {
                // If creation throws, repo stays null and every reload() uses fallbackAlmanac().
                repo = AlmanacRepo.create(applicationContext)
            } catch (e: Exception) {
                // 资源加载失败也别崩——reload 时降级
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_DATE_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            // 只监听系统时间类事件，接收器不导出。
            ContextCompat.registerReceiver(
                applicationContext,
                dateChangeReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Lets onDestroy unregister exactly once.
            receiverRegistered = true
        }

        override fun onDestroy() {
            if (receiverRegistered) {
                try {
                    applicationContext.unregisterReceiver(dateChangeReceiver)
                } catch (_: IllegalArgumentException) { /* already unregistered */ }
                receiverRegistered = false
            }
            super.onDestroy()
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            reload()
            drawFrame(surfaceHolder)
            // The first tick comes one minute after the immediate draw.
            handler.postDelayed(tick, 60_000L)
        }

        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            // The receiver stays registered until onDestroy, so a broadcast may still call
            // drawFrame with no surface; it returns once locking fails.
            handler.removeCallbacks(tick)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            // Hidden wallpapers are not redrawn, but the tick keeps running.
            if (visible) {
                reload()
                drawFrame(surfaceHolder)
            }
        }

        private fun reload() {
            currentDayKey = dayKey()
            // A missing repo or any exception falls back, so almanac is never null after reload.
            almanac = try {
                val r = repo
                if (r == null) fallbackAlmanac()
                else r.forDate(Solar.fromDate(Date()))
            } catch (e: Exception) { fallbackAlmanac() }
            // The dream entry uses the same key that was just stored, so both pieces of content
            // describe the same day.
            dream = DreamBook.forDate(currentDayKey)
            // 后台刷新天气，不阻塞绘制。
            // 节流：已开启天气且距上次拉取超过 2 小时才拉新。
            refreshWeatherIfNeeded()
        }

        private fun refreshWeatherIfNeeded() {
            // 天气密钥为空，不拉取
            if (WeatherStore.QWEATHER_KEY.isBlank()) return
            val last = WeatherStore.lastFetchAt()
            val now = System.currentTimeMillis()
            // Example: a fetch 90 minutes ago gives 5,400,000 ms, which is under 7,200,000, so no
            // fetch is made. A null value counts as never fetched.
            if (last != null && now - last < 2L * 60 * 60 * 1000) return
            // The network call runs off the main thread. A null result leaves the store untouched
            // and triggers no redraw.
            Thread {
                val w = WeatherClient.fetchNow()
                if (w != null) {
                    WeatherStore.update(w.text, w.tempC)
                    // Drawing returns to the main thread, where it uses the almanac already in
                    // memory.
                    handler.post { drawFrame(surfaceHolder) }
                }
            }.start()
        }

        private fun fallbackAlmanac(): DailyAlmanac {
            val solar = Solar.fromDate(Date())
            val lunar = solar.lunar
            // Fills only the fields the date library can compute, with empty lists or strings for
            // the rest. weekEn assumes solar.week is 0 for Sunday, to match the order of EN.
            return DailyAlmanac(
                lunarYearInGanZhi = lunar.yearInGanZhi,
                lunarMonthInChinese = lunar.monthInChinese,
                animalYear = lunar.yearShengXiao,
                lunarDayInChinese = lunar.dayInChinese,
                yi = emptyList(), ji = emptyList(),
                yiTags = emptyList(), jiTags = emptyList(),
                chong = "", huangDao = "", taiShen = "",
                jianChu = "", tianShen = "",
                jieQi = null, dayForbiddenNote = null,
                solarYmd = solar.toYmd(),
                weekZh = solar.weekInChinese,
                weekEn = EN[solar.week],
                luckyHours = emptyList(), baZi = emptyList(),
                xiShenWei = "", yangGuiWei = "", caiShenWei = "",
                // FortuneRules reads the first and last character of the day 干支.
                dayGanZhi = lunar.dayInGanZhi,
            )
        }

        private fun drawFrame(holder: SurfaceHolder) {
            val canvas: Canvas = try {
                // Prefers a hardware canvas and falls back to a software one. An exception, or
                // null from both, skips the frame.
                holder.lockHardwareCanvas() ?: holder.lockCanvas()
            } catch (e: Exception) { return } ?: return
            try {
                // A return here still runs finally, so a locked canvas is always posted back.
                val a = almanac ?: return
                WallpaperRenderer.render(canvas, a, dream, applicationContext)
            } finally {
                try { holder.unlockCanvasAndPost(canvas) } catch (_: Exception) { /* surface lost */ }
            }
        }

        private fun dayKey(): String {
            val cal = Calendar.getInstance()
            // Calendar.MONTH counts from 0, hence +1. There is no zero padding, so keys are only
            // compared for equality, never ordered.
            return "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH)+1}-${cal.get(Calendar.DAY_OF_MONTH)}"
        }
    }

    companion object {
        /**
         * Indexed by solar.week.
         */
        private val EN = arrayOf(
            "SUNDAY","MONDAY","TUESDAY","WEDNESDAY","THURSDAY","FRIDAY","SATURDAY"
        )
    }
}
