/*
 * Checks a JSON version endpoint on a background thread and, when the remote versionCode is higher
 * than this build's, offers an update dialog with an in-app download or a browser fallback.
 * checkForUpdate calls fetchRemoteVersion, which turns every network or parse failure into null,
 * then moves to the UI thread to show a toast or showUpdateDialog. The in-app path first requires
 * the install-unknown-apps grant on Android 8+. It then streams the APK into the cache directory
 * on a worker thread, posting progress to a dialog whose button shares a cancellation flag with
 * that thread. A finished file reaches the system installer only after isSignedLikeThisApp matches
 * the package name and signing certificates.
 */
package com.garsavex.huangli.wallpaper

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 检查远程版本信息看有没有新版本。
 * 发现新版本时弹窗提示，可在应用内下载 APK，或用浏览器打开下载地址。
 */
object UpdateChecker {

    // JVM 属性 huangli.update.url 可指向别处（如本机的替身服务器）
    val VERSION_URL: String get() = System.getProperty("huangli.update.url", "https://api.updates.example/version.json")

    /**
     * Parsed version record; any field missing from the JSON takes the default set in
     * fetchRemoteVersion, so apkUrl can be empty and versionCode can be 0.
     */
    data class RemoteVersion(
        val versionCode: Int,
        val versionName: String,
        val force: Boolean,
        val changelog: String,
        val apkUrl: String
    )

    /**
     * @param activity 用来显示弹窗
     * @param silent true = 静默检查（无更新不提示，只在有更新时弹窗）；false = 手动检查（所有结果都提示）
     * 内部走独立线程请求网络，不阻塞 UI。
     */
    fun checkForUpdate(activity: Activity, silent: Boolean) {
        Thread {
            val remote = fetchRemoteVersion()
            // The request can take up to about ten seconds, so the activity may have finished
            // meanwhile; in that case nothing is posted to it.
            if (activity.isFinishing || activity.isDestroyed) return@Thread

            activity.runOnUiThread {
                if (remote == null) {
                    if (!silent) {
                        Toast.makeText(activity, "暂未连接到更新服务器，请稍后再试", Toast.LENGTH_SHORT).show()
                    }
                    return@runOnUiThread
                }

                // Only a strictly higher code shows the dialog. For example, remote 12 against
                // local 11 offers the update, while an equal code counts as up to date. A response
                // lacking versionCode parses as 0.
                if (remote.versionCode > BuildConfig.VERSION_CODE) {
                    showUpdateDialog(activity, remote)
                } else if (!silent) {
                    Toast.makeText(activity, "当前已是最新版本 v${BuildConfig.VERSION_NAME}", Toast.LENGTH_SHORT).show()
                }
            }
        }.start()
    }

    private fun fetchRemoteVersion(): RemoteVersion? {
        return try {
            val conn = URL(VERSION_URL).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // Any non-200 status yields null, which a manual check reports as the server being
            // unreachable.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                conn.disconnect()
                return null
            }
            // The finally block disconnects even if reading throws; that exception is then caught
            // by the outer catch and becomes null.
            val text = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            // Malformed JSON throws JSONException, which also ends in null rather than
            // propagating.
            val json = JSONObject(text)
            RemoteVersion(
                versionCode = json.optInt("versionCode", 0),
                versionName = json.optString("versionName", ""),
                force = json.optBoolean("force", false),
                changelog = json.optString("changelog", "优化体验与新壁纸皮肤"),
                apkUrl = json.optString("apkUrl", "")
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun showUpdateDialog(activity: Activity, remote: RemoteVersion) {
        // Checked again because this runs later on the UI thread, after the background check
        // above.
        if (activity.isFinishing || activity.isDestroyed) return

        val builder = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("发现新版本 v${remote.versionName}")
            .setMessage(
                "当前版本：v${BuildConfig.VERSION_NAME}\n\n" +
                "更新内容：\n${remote.changelog}"
            )
            .setPositiveButton("立即更新") { _, _ ->
                startInAppDownload(activity, remote)
            }
            .setNeutralButton("浏览器下载") { _, _ ->
                openInBrowser(activity, remote.apkUrl)
            }

        // A forced update gets no dismiss button and cannot be cancelled by back or outside taps,
        // so the user must choose one of the two download paths.
        if (!remote.force) {
            builder.setNegativeButton("稍后再说", null)
        } else {
            builder.setCancelable(false)
        }

        builder.show()
    }

    /** 用系统浏览器打开下载地址 */
    private fun openInBrowser(activity: Activity, url: String) {
        // A blank URL is ignored silently. An unparsable URL or a missing browser activity throws
        // and shows the toast instead.
        if (url.isBlank()) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
            Toast.makeText(activity, "无法打开浏览器", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 应用内下载：
     * 1) Android 8+ 检查「允许安装未知应用」授权；未授权则跳系统设置开关并提示，授权后回来再点一次即可继续。
     * 2) 已授权则弹出进度弹窗，后台线程把 APK 下载到缓存目录，下完自动调起系统安装器。
     * 3) 下载失败时提示改用「浏览器下载」。
     */
    private fun startInAppDownload(activity: Activity, remote: RemoteVersion) {
        // apkUrl defaults to an empty string when the JSON lacks it, so this guard catches that
        // case.
        if (remote.apkUrl.isBlank()) {
            Toast.makeText(activity, "下载地址为空", Toast.LENGTH_SHORT).show()
            return
        }

        // Android 8+ 先检查「允许安装未知应用」授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("需要安装授权")
                .setMessage("请在接下来的系统页面中开启「允许来自此来源的应用」，开启后返回再点一次更新即可自动安装。")
                .setPositiveButton("去开启") { _, _ ->
                    activity.startActivity(
                        Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }
                .setNegativeButton("浏览器下载") { _, _ ->
                    openInBrowser(activity, remote.apkUrl)
                }
                .show()
            // Nothing resumes after the settings screen; the flow restarts only from a new tap on
            // update.
            return
        }

        // 进度弹窗
        val dp = activity.resources.displayMetrics.density
        // Padding is 20dp converted to pixels, with half that at the bottom. At density 2.75 this
        // gives 55 px on three sides and 27 px below.
        val padH = (20 * dp).toInt()
        val container = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padH, padH, padH, padH / 2)
        }
        val statusText = TextView(activity).apply { text = "正在连接更新节点..."; textSize = 14f }
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        container.addView(statusText)
        container.addView(
            progressBar,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                topMargin = (12 * dp).toInt()
            }
        )

        // Written by the dialog button on the UI thread and read by the download thread each
        // chunk. The atomic makes the change visible across the two threads.
        val cancelled = AtomicBoolean(false)
        val dialog = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("下载更新 v${remote.versionName}")
            .setView(container)
            .setCancelable(false)
            .setNegativeButton("改用浏览器") { _, _ ->
                cancelled.set(true)
                // The AlertDialog button also dismisses the progress dialog. After that, the
                // isShowing checks below skip further progress updates.
                openInBrowser(activity, remote.apkUrl)
            }
            .show()

        Thread {
            try {
                val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
                val apkFile = File(dir, "huangli-update.apk")
                // Starts from an empty file so no earlier download is mixed into this one.
                if (apkFile.exists()) apkFile.delete()

                val conn = URL(remote.apkUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 12_000
                conn.readTimeout = 20_000
                conn.instanceFollowRedirects = true

                // contentLengthLong is -1 when the server sends no length; raising it to 1 avoids
                // dividing by zero.
                val totalBytes = conn.contentLengthLong.coerceAtLeast(1L)
                val buf = ByteArray(16 * 1024)
                conn.inputStream.use { input ->
                    FileOutputStream(apkFile).use { output ->
                        var written = 0L
                        // 取消后停止读取
                        while (!cancelled.get()) {
                            val read = input.read(buf)
                            if (read <= 0) break
                            output.write(buf, 0, read)
                            written += read
                            // Integer percent of bytes so far. For example, 3,145,728 of
                            // 10,485,760 bytes gives 314,572,800 / 10,485,760 = 30, shown as 3.0
                            // MB / 10.0 MB. The clamp keeps the value within the bar's 0..100
                            // range.
                            val pct = ((written * 100) / totalBytes).toInt().coerceIn(0, 100)
                            val writtenMb = String.format("%.1f", written / (1024f * 1024f))
                            // Uses "?" when the length is unknown, because totalBytes is then just
                            // the placeholder 1.
                            val totalMb = if (conn.contentLengthLong > 0) {
                                String.format("%.1f", totalBytes / (1024f * 1024f))
                            } else "?"
                            // Posts one UI update per chunk read, up to 16 KB each.
                            activity.runOnUiThread {
                                if (dialog.isShowing) {
                                    progressBar.progress = pct
                                    statusText.text = "已下载 $pct% (${writtenMb} MB / ${totalMb} MB)"
                                }
                            }
                        }
                    }
                }
                conn.disconnect()

                // A cancelled download leaves the partial file in place and does not install it;
                // the next attempt deletes it first.
                if (cancelled.get()) return@Thread

                activity.runOnUiThread {
                    if (dialog.isShowing) dialog.dismiss()
                    // Runs on the UI thread, since installApk shows toasts and starts an activity.
                    installApk(activity, apkFile)
                }
            } catch (e: Exception) {
                // Cancelling can also surface here, for example as a read error; that case stays
                // silent because the browser was already opened.
                if (cancelled.get()) return@Thread
                // 下载失败（网络 / SSL / 超时），统一提示后退化到浏览器方案
                activity.runOnUiThread {
                    // The user may have rotated or left the screen meanwhile; no dialog is shown
                    // on an activity that is finishing or destroyed.
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    if (dialog.isShowing) dialog.dismiss()
                    AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("下载超时")
                        .setMessage("当前网络下载安装包较慢，建议改用系统浏览器下载安装。")
                        .setPositiveButton("浏览器下载") { _, _ ->
                            openInBrowser(activity, remote.apkUrl)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
        }.start()
    }

    /** 调起系统安装器安装下载好的 APK */
    private fun installApk(activity: Activity, apkFile: File) {
        // The archive is verified before the installer is launched, and a file that fails the
        // check is deleted.
        if (!isSignedLikeThisApp(activity, apkFile)) {
            apkFile.delete()
            Toast.makeText(activity, "安装包校验失败，请使用浏览器下载安装", Toast.LENGTH_LONG).show()
            return
        }
        try {
            // FileProvider.getUriForFile throws unless this authority and the cache path are
            // configured for the app; that failure lands in the catch below.
            val authority = "${activity.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(activity, authority, apkFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which it cannot open with its own
                // permissions.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(activity, "调起系统安装失败，请使用浏览器下载安装", Toast.LENGTH_LONG).show()
        }
    }

    /** 安装包须与当前应用包名一致、签名证书一致 */
    private fun isSignedLikeThisApp(activity: Activity, apkFile: File): Boolean {
        val pm = activity.packageManager
        val name = activity.packageName
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On API 28+, signingInfo carries the full certificate history, so key rotation
                // can be handled.
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES)
                val signing = archive?.signingInfo
                // An unreadable archive, missing signing data or a different package name is
                // rejected before certificates are compared.
                if (archive == null || signing == null || archive.packageName != name) return false
                val installed = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                    ?: return false
                // With more than one signer, both sides must have exactly the same set of content
                // signers.
                if (signing.hasMultipleSigners() || installed.hasMultipleSigners()) {
                    signing.apkContentsSigners.toSet() == installed.apkContentsSigners.toSet()
                } else {
                    // With a single signer, one shared certificate in either history is enough. A
                    // newer APK signed with a rotated key therefore passes if its history still
                    // contains the installed certificate.
                    signing.signingCertificateHistory.any { it in installed.signingCertificateHistory }
                }
            } else {
                @Suppress("DEPRECATION")
                val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val installed = pm.getPackageInfo(name, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                val archiveSigs = archive?.signatures
                @Suppress("DEPRECATION")
                val installedSigs = installed.signatures
                // Before API 28, the archive must carry at least one signature, and its signature
                // set must equal the installed set exactly.
                archive != null && archive.packageName == name &&
                    archiveSigs != null && installedSigs != null && archiveSigs.isNotEmpty() &&
                    archiveSigs.toSet() == installedSigs.toSet()
            }
        } catch (_: Exception) {
            // Any exception, such as an unreadable file, counts as a failed check.
            false
        }
    }
}
