/*
 * Keeps a daily wallpaper refresh going: every delivery re-arms an alarm for 00:01 tomorrow plus
 * the backup job, then renders and applies the static wallpaper on a worker thread if the prefs
 * say today's update is still due. scheduleAll is the shared entry point for arming both
 * mechanisms.
 */
package com.garsavex.huangli.wallpaper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar

/**
 * 次日 00:01 触发的闹钟，另有 [DailyUpdateJobService] 兜底。onReceive 用 `goAsync()` 拿到
 * pendingResult 后丢给独立线程做工作，立即 returns 不卡主线程。
 */
class DailyUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without an action returns before rescheduling, so it does not re-arm
        // anything.
        val action = intent.action ?: return
        Log.d("HuangliStatic", "receiver fired: $action")
        // 重新武装下一轮闹钟
        val appCtx = context.applicationContext
        // Re-arming comes before the needsDailyUpdate check, so the alarm chain continues even on
        // days when nothing needs to be applied.
        scheduleAll(appCtx)
        if (!WallpaperPrefs.needsDailyUpdate(appCtx)) return
        // 异步执行：渲染 + setBitmap 不放在主线程，用 PendingResult + 独立线程避免 ANR。
        val pendingResult = goAsync()
        Thread {
            try {
                StaticWallpaper.applyIfNewDay(appCtx)
            } catch (_: Exception) {
                // As in the job: a failure is not applied, and the 15-minute job retries it.
            } finally {
                // Finishing in finally releases the goAsync broadcast whether applyIfNewDay
                // succeeds or throws.
                pendingResult.finish()
            }
        }.start()
    }

    companion object {
        private const val REQ_MIDNIGHT = 1001
        private const val ACT_UPDATE = "com.garsavex.huangli.wallpaper.ACTION_DAILY_UPDATE"

        /**
         * Below API 31 no exact-alarm check is needed, so this is simply true.
         */
        fun canScheduleExactAlarms(ctx: Context): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

        /** 同时武装双保险：AlarmManager + JobScheduler。 */
        fun scheduleAll(ctx: Context) {
            scheduleNextMidnight(ctx)
            DailyUpdateJobService.schedule(ctx)
        }

        fun scheduleNextMidnight(ctx: Context) {
            val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val next = Calendar.getInstance().apply {
                // The date is moved forward a day before the time is fixed. At 23:59 on the 5th
                // this gives 00:01 on the 6th, and at 00:00 on the 5th it also gives the 6th, not
                // 00:01 today.
                add(Calendar.DAY_OF_YEAR, 1)
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            val intent = Intent(ctx, DailyUpdateReceiver::class.java).setAction(ACT_UPDATE)
            // Because the request code and action are fixed, FLAG_UPDATE_CURRENT makes each call
            // replace the pending alarm instead of stacking duplicates.
            val pi = PendingIntent.getBroadcast(ctx, REQ_MIDNIGHT, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // 优先用 exactAndAllowWhileIdle；Android 12+ 需先 canScheduleExactAlarms()，否则 SecurityException
            if (canScheduleExactAlarms(ctx)) {
                try {
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, pi)
                    return
                } catch (_: SecurityException) { /* fall through */ }
            }
            // This is the inexact fallback, used when exact alarms are not permitted or throw.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timeInMillis, pi)
        }
    }
}
