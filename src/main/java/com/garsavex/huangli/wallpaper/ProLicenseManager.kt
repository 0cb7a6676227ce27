/*
 * Activates the Pro tier by posting a normalized code and this install's device id to the license
 * service, then saving the outcome through WallpaperPrefs. verifyInBackground later re-sends the
 * stored code on its own thread and clears Pro if the reply marks it revoked. activate makes its
 * network call on the calling thread. On the main thread Android rejects that call, and the catch
 * reports it as a network failure.
 */
package com.garsavex.huangli.wallpaper

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Pro 激活码管理器
 *
 * 流程：
 * 1. 用户在 App 内输入激活码
 * 2. 调 SaaS API /api/activate 验证
 * 3. 成功后本地持久化 proActivated = true
 * 4. 后台轻量重查激活码是否被吊销（非阻塞后台线程）
 */
object ProLicenseManager {

    // SaaS 服务地址；JVM 属性 huangli.license.base 可指向别处（如本机的替身服务器）
    val API_BASE: String get() = System.getProperty("huangli.license.base", "https://api.license.example")

    /**
     * Used for both the connect timeout and the read timeout, so each phase of activate can wait
     * up to 8 seconds before it ends in the network-error result.
     */
    private const val TIMEOUT_MS = 8000

    /**
     * Failures keep the defaults 0 and 2, because only the success branch fills devicesUsed and
     * maxDevices from the reply.
     */
    data class ActivationResult(
        val ok: Boolean,
        val message: String,
        val devicesUsed: Int = 0,
        val maxDevices: Int = 2
    )

    /**
     * 尝试用激活码激活 Pro
     * @param ctx Application context
     * @param rawCode 用户输入的激活码（自动 trim + uppercase）
     * @return ActivationResult
     */
    fun activate(ctx: Context, rawCode: String): ActivationResult {
        /**
         * Normalizing first means " hl-ab12-cd34 " is both sent and stored as "HL-AB12-CD34", the
         * exact value verifyInBackground sends later.
         */
        val code = rawCode.trim().uppercase()
        /**
         * This only checks length: any trimmed input of six or more characters is sent, whatever
         * its format.
         */
        if (code.length < 6) {
            return ActivationResult(false, "请输入完整激活码（格式如 HL-XXXX-XXXX）")
        }

        val deviceId = WallpaperPrefs.getOrCreateDeviceId(ctx)
        try {
            val conn = (URL("$API_BASE/api/activate").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            val body = JSONObject().apply {
                put("code", code)
                put("deviceId", deviceId)
            }.toString()
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Non-2xx replies are read from errorStream so the server's JSON error text can still
            // reach the user.
            val responseCode = conn.responseCode
            // 无响应体时按空 JSON 处理
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            conn.disconnect()

            // A body that is not JSON throws here and is reported as a network failure. Success
            // depends on the ok field alone, not on the HTTP status.
            val json = JSONObject(responseText)
            return if (json.optBoolean("ok", false)) {
                // The code is saved with the flag because verifyInBackground returns early when no
                // code is stored.
                WallpaperPrefs.setProActivated(ctx, true, code)
                ActivationResult(
                    ok = true,
                    message = json.optString("message", "激活成功！已解锁全部两季 8 款皮肤"),
                    devicesUsed = json.optInt("devicesUsed", 1),
                    maxDevices = json.optInt("maxDevices", 2)
                )
            } else {
                ActivationResult(
                    ok = false,
                    message = json.optString("error", "激活失败，请检查激活码是否正确")
                )
            }
        } catch (e: Exception) {
            // 网络或解析异常：返回友好错误
            return ActivationResult(ok = false, message = "网络连接失败，请检查网络或稍后再试")
        }
    }

    /**
     * 后台轻量重查（非阻塞）
     *
     * 在后台线程静默检查激活码是否被吊销。
     * 如果服务器返回 revoked，无感地将 Pro 降回免费版。
     */
    fun verifyInBackground(ctx: Context) {
        // Both guards return before any thread starts, so free users make no request.
        if (!WallpaperPrefs.isProActivated(ctx)) return
        val code = WallpaperPrefs.getProCode(ctx) ?: return
        val deviceId = WallpaperPrefs.getOrCreateDeviceId(ctx)
        Thread {
            try {
                val conn = (URL("$API_BASE/api/verify").openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 5000
                    readTimeout = 5000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
                val body = JSONObject().apply {
                    put("code", code)
                    put("deviceId", deviceId)
                }.toString()
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                // Only a 200 reply with revoked true downgrades. Any other status, a missing
                // field, a timeout or no network leaves Pro on.
                if (conn.responseCode == 200) {
                    val resp = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(resp)
                    if (json.optBoolean("revoked", false)) {
                        WallpaperPrefs.setProActivated(ctx, false, null)
                    }
                }
                conn.disconnect()
            } catch (_: Exception) {
                // 静默失败，不影响用户体验
            }
        }.start()
    }
}
