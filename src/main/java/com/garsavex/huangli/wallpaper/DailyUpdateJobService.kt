/*
 * Runs a persisted periodic job every 15 minutes that re-arms the midnight alarm and, only when
 * the prefs report a stale day, applies the wallpaper on a worker thread. schedule() must be
 * called once to register the job. onStartJob and onStopJob share the volatile cancelled flag, so
 * a worker whose job was stopped does not report completion.
 */
package com.garsavex.huangli.wallpaper

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * 以约 15 分钟为周期调度的 JobScheduler 任务，作为午夜闹钟之外的备援。
 *
 * 该任务可在每 15 分钟触发一次，但仅在需要时才更新壁纸
 * （由 [StaticWallpaper.applyIfNewDay] 负责判定）。
 *
 * 每次运行都会调用 [DailyUpdateReceiver.scheduleNextMidnight] 重新设置下一次午夜闹钟，
 * 以维持"精确闹钟 + JobScheduler 备援"的双机制。
 */
class DailyUpdateJobService : JobService() {

    companion object {
        private const val JOB_ID = 1002
        /**
         * 15 × 60 × 1000 = 900000 ms.
         */
        private const val INTERVAL_MS = 15L * 60L * 1000L // 15 分钟

        /** 调度周期执行任务（已有待处理任务时不重复调度）。 */
        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(
                Context.JOB_SCHEDULER_SERVICE
            ) as JobScheduler

            // 已有同 ID 的待处理任务时跳过重新调度，避免重置计时器。
            if (js.getPendingJob(JOB_ID) != null) {
                return
            }

            val job = JobInfo.Builder(
                JOB_ID,
                ComponentName(ctx, DailyUpdateJobService::class.java)
            )
                .setPeriodic(INTERVAL_MS)
                // 让任务跨设备重启保留。
                .setPersisted(true)
                .build()

            js.schedule(job)
        }
    }

    // 跟踪任务是否被系统提前停止，停止后不再调用 jobFinished()。
    @Volatile
    private var cancelled = false

    override fun onStartJob(params: JobParameters): Boolean {
        // Cleared at each start so an earlier stop does not suppress this run's jobFinished().
        cancelled = false
        val ctx = applicationContext

        // 每次运行都重新设置下一次午夜闹钟。
        DailyUpdateReceiver.scheduleNextMidnight(ctx)

        // 若今天无需更新壁纸则直接结束。
        if (!WallpaperPrefs.needsDailyUpdate(ctx)) {
            return false // 任务同步完成 — 无需调用 jobFinished()
        }

        // 壁纸绘制与应用放到后台线程执行，使 onStartJob 能立即返回。
        Thread {
            var appliedChange = false
            try {
                // An exception here leaves appliedChange false, which the finish call below turns
                // into a retry request.
                appliedChange = StaticWallpaper.applyIfNewDay(ctx)
            } catch (_: Exception) {
                // 失败时视为未应用，交由后续重试。
            }
            // 未被提前停止时结束任务；未应用成功则请求重新调度以便重试。
            if (!cancelled) {
                // For example, applyIfNewDay returning false gives jobFinished(params, true).
                jobFinished(params, !appliedChange)
            }
        }.start()

        return true // 任务正在后台处理 — 完成后调用 jobFinished()
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // 系统提前停止任务；标记已取消，使线程完成后不再调用 jobFinished()。
        cancelled = true
        // 返回 true：请求重新调度，使任务在条件允许时再次运行。
        return true
    }
}
