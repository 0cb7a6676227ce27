/*
 * Drives an AlmanacWallpaperService engine by hand against a Surface that keeps every canvas it
 * hands out, so the test can count frames and read the text drawn on them. Create, surface
 * creation and becoming visible must give exactly two frames, and the last one must show today's
 * date, lunar date and a branch. A date-change broadcast must give a third frame. Destroying the
 * engine must leave no receiver for that broadcast.
 */
package com.garsavex.huangli.wallpaper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.Surface
import com.android.internal.view.BaseSurfaceHolder
import com.nlf.calendar.Solar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LiveWallpaperTest {
    /** The host's part: a surface whose frames the test can read. */
    private val frames = ArrayList<Canvas>()
    /**
     * Each lockHardwareCanvas call returns a fresh 540x1200 bitmap canvas and records it, and
     * posting does nothing, so every frame stays readable.
     */
    private val surface = object : Surface() {
        override fun lockHardwareCanvas(): Canvas =
            Canvas(Bitmap.createBitmap(540, 1200, Bitmap.Config.ARGB_8888)).also { frames += it }
        override fun unlockCanvasAndPost(canvas: Canvas) {}
    }

    @Test
    fun engineDrawsTodayAndRedrawsAfterADateChange() {
        val app = RuntimeEnvironment.getApplication()
        val engine = Robolectric.setupService(AlmanacWallpaperService::class.java).onCreateEngine()
        val holder = engine.surfaceHolder as BaseSurfaceHolder
        holder.mSurface = surface
        // Sets the engine's private mDrawingAllowed flag to true through reflection so that the
        // engine will draw onto the supplied holder.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true)

        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onVisibilityChanged(true)
        assertEquals(2, frames.size)
        val today = AlmanacRepo.create(app).forDate(Solar.fromDate(Date()))
        val drawn = drawnTexts(frames.last())
        // The date is drawn as MM.dd: a solarYmd of 2026-12-17 gives 12.17.
        assertTrue(drawn.contains(today.solarYmd.takeLast(5).replace('-', '.')))
        assertTrue(drawn.contains(today.lunarMonthInChinese + today.lunarDayInChinese))
        assertTrue(drawn.contains("子"))

        app.sendBroadcast(Intent(Intent.ACTION_DATE_CHANGED))
        // Idling the main looper delivers the broadcast to the engine's receiver.
        shadowOf(app.mainLooper).idle()
        assertEquals(3, frames.size)

        engine.onSurfaceDestroyed(holder)
        engine.onDestroy()
        assertTrue(shadowOf(app).registeredReceivers.none { it.intentFilter.hasAction(Intent.ACTION_DATE_CHANGED) })
    }
}
