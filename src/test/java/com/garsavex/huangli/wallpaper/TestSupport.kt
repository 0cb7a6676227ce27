package com.garsavex.huangli.wallpaper

import android.app.AlarmManager
import android.app.job.JobScheduler
import android.content.Context
import android.graphics.Canvas
import android.os.Looper
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas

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

/** The texts drawn on a canvas, in order (the default LEGACY graphics mode records them). */
fun drawnTexts(canvas: Canvas): List<String> {
    val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
    return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text.toString() }
}
