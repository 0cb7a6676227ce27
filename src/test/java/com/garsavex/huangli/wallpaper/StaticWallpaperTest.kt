/*
 * Covers the daily renewal of the static wallpaper: the midnight alarm, the job service, the
 * renderer and the needsDailyUpdate rule. @Before marks a static wallpaper as applied on an old
 * date, so each test starts with a stale apply. Renewal is judged by the last applied date, the
 * lock bitmap held by the shadow WallpaperManager, and assertRenewalArmed.
 */
package com.garsavex.huangli.wallpaper

import android.app.AlarmManager
import android.app.WallpaperManager
import android.app.job.JobParameters
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.nlf.calendar.Solar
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

    /**
     * Schedules the next midnight alarm, fires it at once through the shadow AlarmManager, and
     * idles the main looper so that the receiver runs.
     */
    private fun fireMidnightAlarm() {
        DailyUpdateReceiver.scheduleNextMidnight(ctx)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        alarms.fireAlarm(alarms.peekNextScheduledAlarm())
        shadowOf(ctx.mainLooper).idle()
    }

    @Test
    fun midnightAlarmOnANewDayWritesTheLockWallpaperAndRearms() {
        fireMidnightAlarm()
        // The date is polled because it is set some time after the receiver returns.
        await { WallpaperPrefs.getLastAppliedDate(ctx) == today }
        val bmp = lockBitmap()!!
        assertTrue(bmp.width >= 1080 && bmp.height >= 2400)
        assertRenewalArmed(ctx)
    }

    @Test
    fun midnightAlarmOnADayAlreadyAppliedWritesNothing() {
        // Already applied today, the alarm must leave the lock wallpaper unset but still arm the
        // next renewal; the sleep gives any stray write time to show up.
        WallpaperPrefs.setLastAppliedDate(ctx, today)
        fireMidnightAlarm()
        Thread.sleep(500)
        assertNull(lockBitmap())
        assertRenewalArmed(ctx)
    }

    @Test
    fun jobRenewsTheWallpaperOnItsThreadAndFinishes() {
        val service = Robolectric.setupService(DailyUpdateJobService::class.java)
        val params = JobParameters(null, null, 1002, null, null, null, 0, false, false, false, null, null, null)
        // true means the job's work goes on on another thread; jobFinished comes later, without
        // asking for a reschedule.
        assertTrue(service.onStartJob(params))
        await { shadowOf(service).isJobFinished }
        assertFalse(shadowOf(service).isRescheduleNeeded)
        assertEquals(today, WallpaperPrefs.getLastAppliedDate(ctx))
        assertTrue(lockBitmap()!!.height >= 2400)
        // Once today has been applied, a second start has no work to do and returns false.
        assertFalse(service.onStartJob(params))
    }

    @Test
    fun rendererDrawsEveryLayoutForALightAndADarkTheme() {
        val solar = Solar.fromDate(Date())
        val day = AlmanacRepo.create(ctx).forDate(solar)
        // For 5 March, %02d.%02d gives 03.05.
        val date = "%02d.%02d".format(solar.month, solar.day)
        val branches = "子丑寅卯辰巳午未申酉戌亥".map { it.toString() }
        for (theme in listOf(WallpaperTheme.PEARL, WallpaperTheme.CELADON_CRANE)) {
            for (mode in LayoutMode.entries) {
                val canvas = Canvas(Bitmap.createBitmap(1080, 2400, Bitmap.Config.ARGB_8888))
                WallpaperRenderer.render(canvas, day, DreamBook.forDate(today), ctx, theme, mode)
                val drawn = drawnTexts(canvas)
                if (mode == LayoutMode.PURE_ART) assertEquals("$theme $mode", emptyList<String>(), drawn)
                else assertTrue("$theme $mode: $drawn", date in drawn && drawn.containsAll(branches))
            }
        }
    }

    @Test
    fun needsDailyUpdateOnlyAfterAnApplyOnAnotherDay() {
        // A static wallpaper applied on another day needs an update, and one applied today does
        // not; with static turned off, no date needs one, even a later one.
        assertTrue(WallpaperPrefs.needsDailyUpdate(ctx, today))
        WallpaperPrefs.setLastAppliedDate(ctx, today)
        assertFalse(WallpaperPrefs.needsDailyUpdate(ctx, today))
        WallpaperPrefs.setStaticApplied(ctx, false)
        assertFalse(WallpaperPrefs.needsDailyUpdate(ctx, "2099-01-01"))
    }
}
