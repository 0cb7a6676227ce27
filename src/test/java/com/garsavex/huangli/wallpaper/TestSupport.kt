package com.garsavex.huangli.wallpaper

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waits up to a minute for the app's own threads, running what they post to the main looper. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    assertTrue(done())
}

/** The daily renewal is armed: the alarm at 00:01 of the next day and the persisted 15-minute job. */
fun assertRenewalArmed(ctx: Context) {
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
