/*
 * Walks the settings screen as a free user by clicking views found by their text. It checks which
 * choices are stored and which are refused with a toast, then sets today's wallpaper and checks
 * the stored date, the lock bitmap size and the renewal schedule. The server property is
 * initialised before the activity, so the update check started in onCreate reaches the local
 * server.
 */
package com.garsavex.huangli.wallpaper

import android.app.WallpaperManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The server must be pointed at before buildActivity runs, because onCreate already starts an
     * update check.
     */
    private val server = StandInServer(Files.createTempDirectory("update-server").toFile()).apply { pointAppHere() }
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @After
    fun stop() = server.close()

    /**
     * Flattens the view tree depth-first, with each parent listed before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun click(text: String) {
        // The first TextView whose text contains the label wins; a Switch counts as well, so
        // 自动换一款皮肤 finds the rotation switch.
        val view = views(activity.window.decorView).first { it is TextView && it.text.contains(text) }
        view.performClick()
        // Idling runs the work that the click posted, including the re-render.
        shadowOf(activity.mainLooper).idle()
    }

    private fun refused(text: String) {
        ShadowToast.reset()
        click(text)
        // Each refusal message in MainActivity ends with 激活后可用, so one suffix covers locked
        // themes, random picks and the Pro target.
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("激活后可用"))
    }

    @Test
    fun freeUserChoosesWhatIsFreeAndSetsTodaysWallpaper() {
        assertEquals(activity.getString(R.string.settings_title), activity.title)
        click(WallpaperTheme.PEARL.title)
        assertEquals(WallpaperTheme.PEARL, WallpaperPrefs.getTheme(activity))
        refused("${WallpaperTheme.GOLD.title}（尊享）")
        refused("玄墨风内随机一款")
        refused("按随机范围换一款")
        // After three refused clicks the theme chosen earlier is unchanged.
        assertEquals(WallpaperTheme.PEARL, WallpaperPrefs.getTheme(activity))
        refused(ApplyTarget.LOCK_AND_HOME_TEXT.label)
        assertEquals(ApplyTarget.LOCK_ONLY, WallpaperPrefs.getApplyTarget(activity))
        click(RandomScope.ALL_SEASONS.label)
        assertEquals(RandomScope.ALL_SEASONS, WallpaperPrefs.getRandomScope(activity))
        // The rotation switch is not gated in the activity, so a free user can turn it on.
        click("自动换一款皮肤")
        assertTrue(WallpaperPrefs.isAutoRotateDaily(activity))

        ShadowToast.reset()
        click(activity.getString(R.string.btn_set_wallpaper))
        // The toast is posted from the worker thread, so the test waits for it to appear.
        await { ShadowToast.getLatestToast() != null }
        assertEquals("已设为今日壁纸，每天零点后自动更新", ShadowToast.getTextOfLatestToast())
        assertEquals(WallpaperPrefs.currentDateKey(), WallpaperPrefs.getLastAppliedDate(activity))
        val lock = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_LOCK)!!
        assertTrue(lock.width >= 1080 && lock.height >= 2400)
        assertRenewalArmed(activity)
        assertFalse(WallpaperPrefs.isProActivated(activity))
    }
}
