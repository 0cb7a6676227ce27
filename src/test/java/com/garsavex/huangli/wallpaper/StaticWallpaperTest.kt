package com.garsavex.huangli.wallpaper

import android.app.AlarmManager
import android.app.WallpaperManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.nlf.calendar.Solar
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StaticWallpaperTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val today = WallpaperPrefs.currentDateKey()

    @Before
    fun appliedBefore() {
        WallpaperPrefs.setStaticApplied(ctx, true)
        WallpaperPrefs.setLastAppliedDate(ctx, "2000-01-01")
    }

    private fun lockBitmap(): Bitmap? = shadowOf(WallpaperManager.getInstance(ctx)).getBitmap(WallpaperManager.FLAG_LOCK)

    private fun fireMidnightAlarm() {
        DailyUpdateReceiver.scheduleNextMidnight(ctx)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(ctx.mainLooper).idle()
    }

    private fun assertRearmed() {
        val next = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, 1)
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        assertEquals(next.timeInMillis, alarm.triggerAtMs)
        val job = ctx.getSystemService(JobScheduler::class.java)!!.getPendingJob(1002)!!
        assertEquals(15 * 60 * 1000L, job.intervalMillis)
        assertTrue(job.isPersisted)
    }

    @Test
    fun midnightAlarmOnANewDayWritesTheLockWallpaperAndRearms() {
        fireMidnightAlarm()
        await { WallpaperPrefs.getLastAppliedDate(ctx) == today }
        val bmp = lockBitmap()!!
        assertTrue(bmp.width >= 1080 && bmp.height >= 2400)
        assertRearmed()
    }

    @Test
    fun midnightAlarmOnADayAlreadyAppliedWritesNothing() {
        WallpaperPrefs.setLastAppliedDate(ctx, today)
        fireMidnightAlarm()
        Thread.sleep(500)
        assertNull(lockBitmap())
        assertRearmed()
    }

    @Test
    fun jobRenewsTheWallpaperOnItsThreadAndFinishes() {
        val service = Robolectric.setupService(DailyUpdateJobService::class.java)
        val params = JobParameters(null, null, 1002, null, null, null, 0, false, false, false, null, null, null)
        assertTrue(service.onStartJob(params))
        await { shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(today, WallpaperPrefs.getLastAppliedDate(ctx))
        assertTrue(lockBitmap()!!.height >= 2400)
        assertFalse(service.onStartJob(params))
    }

    @Test
    fun rendererDrawsEveryLayoutForALightAndADarkTheme() {
        val day = AlmanacRepo.create(ctx).forDate(Solar.fromDate(Date()))
        for (theme in listOf(WallpaperTheme.PEARL, WallpaperTheme.CELADON_CRANE)) {
            for (mode in LayoutMode.entries) {
                val canvas = Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888))
                WallpaperRenderer.render(canvas, day, DreamBook.forDate(today), ctx, theme, mode)
            }
        }
    }

    @Test
    fun needsDailyUpdateOnlyAfterAnApplyOnAnotherDay() {
        assertTrue(WallpaperPrefs.needsDailyUpdate(ctx, today))
        WallpaperPrefs.setLastAppliedDate(ctx, today)
        assertFalse(WallpaperPrefs.needsDailyUpdate(ctx, today))
        WallpaperPrefs.setStaticApplied(ctx, false)
        assertFalse(WallpaperPrefs.needsDailyUpdate(ctx, "2099-01-01"))
    }
}
