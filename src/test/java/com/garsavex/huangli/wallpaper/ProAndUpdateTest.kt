/*
 * Exercises ProLicenseManager.activate and UpdateChecker.checkForUpdate against a local
 * StandInServer, whose folder the tests fill with version.json and app.apk. Each test gets a fresh
 * folder and server: @Before points the app at it, and @After closes it and deletes the folder.
 * Closing the server mid-test while the app still points at its port produces the network-failure
 * cases. The request counts show which steps actually reached the network.
 */
package com.garsavex.huangli.wallpaper

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import java.io.File
import java.nio.file.Files
import org.junit.After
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ProAndUpdateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("update-server").toFile()
    private val server = StandInServer(folder)

    @Before
    fun pointAppAtStandIn() = server.pointAppHere()

    @After
    fun stop() {
        server.close()
        folder.deleteRecursively()
    }

    @Test
    fun activationIsRefusedShortLocallyElseByTheServerOrTheNetwork() {
        // A padded code that is too short is refused locally; the zero request count shows that no
        // request was made.
        val short = ProLicenseManager.activate(ctx, " abc ")
        assertFalse(short.ok)
        assertEquals("请输入完整激活码（格式如 HL-XXXX-XXXX）", short.message)
        assertEquals(0, server.requests.get())

        // This code reaches the server, which refuses it: one request is made and Pro stays off.
        val refused = ProLicenseManager.activate(ctx, "hl-abcd-efgh")
        assertEquals(ProLicenseManager.ActivationResult(false, "激活码无效或已被停用"), refused)
        assertEquals(1, server.requests.get())
        assertFalse(WallpaperPrefs.isProActivated(ctx))

        server.close() // the app still points at its port
        assertEquals("网络连接失败，请检查网络或稍后再试", ProLicenseManager.activate(ctx, "HL-ABCD-EFGH").message)
        assertFalse(WallpaperPrefs.isProActivated(ctx))
    }

    /**
     * With a null versionCode no version.json is written, so the checker's request finds nothing
     * to read.
     */
    private fun check(versionCode: Int?, silent: Boolean): Activity {
        if (versionCode != null) {
            File(folder, "version.json").writeText(
                """{"versionCode":$versionCode,"versionName":"2.7","changelog":"新皮肤","apkUrl":"${server.base}/app.apk"}"""
            )
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UpdateChecker.checkForUpdate(activity, silent)
        // The check answers on the UI thread once its request is done.
        val looper = shadowOf(Looper.getMainLooper())
        // Polls for up to 20 seconds until the checker's background request posts something to the
        // main looper, then runs it; on a timeout the test simply continues.
        val end = System.currentTimeMillis() + 20_000
        while (looper.isIdle && System.currentTimeMillis() < end) Thread.sleep(20)
        looper.idle()
        return activity
    }

    @Test
    fun newerVersionOpensTheUpdateDialog() {
        // 26 is treated as the current version in the next test, so 27 counts as newer and must
        // open the dialog even in silent mode.
        check(27, silent = true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("发现新版本 v2.7", shadowOf(dialog).title)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun sameVersionToastsOnlyWhenNotSilent() {
        check(26, silent = false)
        assertEquals("当前已是最新版本 v2.6", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        // A silent check on the same version shows neither a toast nor a dialog.
        check(26, silent = true)
        assertNull(ShadowToast.getLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun noServerToastsNoConnection() {
        server.close() // the app still points at its port
        check(null, silent = false)
        assertEquals("暂未连接到更新服务器，请稍后再试", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun updateDownloadsTheApkWithProgressThenChecksIt() {
        // Any bytes will do here as long as they do not form an APK signed like this app.
        File(folder, "app.apk").writeBytes(ByteArray(40_000) { it.toByte() })
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val activity = check(27, silent = true)
        // The positive button starts the download, and idling shows the progress dialog titled
        // 下载更新 v2.7.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("下载更新 v2.7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        await { ShadowToast.getLatestToast() != null }
        // Not signed like this app, so it is deleted instead of installed.
        assertEquals("安装包校验失败，请使用浏览器下载安装", ShadowToast.getTextOfLatestToast())
        assertEquals(2, server.requests.get()) // version.json, then the APK
        // After failing the check, the downloaded file in cacheDir/updates must be gone.
        assertFalse(File(activity.cacheDir, "updates/huangli-update.apk").exists())
    }

    @Test
    fun failedDownloadAfterLeavingTheScreenShowsNoDialog() {
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val activity = check(27, silent = true) // no app.apk is served, so the download fails
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The screen is finished before the missing APK fails to download; the latest dialog must
        // still be the download dialog, so no failure dialog is opened.
        activity.finish()
        await { server.requests.get() == 2 } // version.json, then the missing APK
        // Gives the failed download time to post its result before the looper is idled.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("下载更新 v2.7", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }
}
